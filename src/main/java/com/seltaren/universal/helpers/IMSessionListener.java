/*
 * Receives meeting session events: the join outcome, participant, presenter and anchor changes,
 * channel advertisements, connection loss and reconnects, and the session ending. When a password
 * is needed or rejected, the listener gets a handler and answers through its setPassword.
 */
package com.seltaren.universal.helpers;

public interface IMSessionListener
{
    public void joinSucceeded() throws Exception;
    
    public void participantStatus();
    
    public void presenterChanged(int participantId);
    
    public void anchorChanged();
    
    public void channelAdvertised(int channelId, int format, int attributes, String scope);
    
    public void lostConnection();
    
    public void reconnected();
    
    public void joinReconnect();
    
    public void reconnectFailed();
    
    public void joinFailed(int reason);
    
    public void leftSession();
    
    public void sessionShutdown();
    
    public void securityError();
    
    public void joinTimeout();
    
    public void groupMembers();
    
    public void connectionError();
    
    public void meetingPasswordRequired(IMeetingPasswordHandler handler);
    
    public void meetingPasswordInvalid(IMeetingPasswordHandler handler);
    
    public void attendeeDismissed();    
}
