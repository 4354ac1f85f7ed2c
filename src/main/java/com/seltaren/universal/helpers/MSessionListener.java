/*
 * Gives an empty body to every IMSessionListener callback, so a subclass overrides only the events
 * it cares about and the rest do nothing when MCSConnector calls them.
 */
package com.seltaren.universal.helpers;

/**
 * A helper class that implements IMSessionListener for ease of use.
 */
public class MSessionListener implements IMSessionListener {

  public void anchorChanged() {
  }

  public void attendeeDismissed() {
  }

  /**
   * Receives the advertised channel's number, anchor participant, type and state, in the order
   * MCSConnector passes them.
   */
  public void channelAdvertised(int channelNumber, int anchorParticipant, int channelType, String currentState) {
  }

  public void connectionError() {
  }

  public void groupMembers() {
  }

  public void joinFailed(int reason) {
  }

  public void joinReconnect() {
  }

  /**
   * Keeps the throws clause so that overrides may throw checked exceptions; MCSConnector's event
   * handler catches and logs them.
   */
  public void joinSucceeded() throws Exception {
  }

  public void joinTimeout() {
  }

  public void leftSession() {
  }

  public void lostConnection() {
  }

  public void meetingPasswordInvalid(IMeetingPasswordHandler iMeetingPassHandler) {
  }

  public void meetingPasswordRequired(IMeetingPasswordHandler iMeetingPassHandler) {
  }

  public void participantStatus() {
  }

  public void presenterChanged(int participantID) {
  }

  public void reconnectFailed() {
  }

  public void reconnected() {
  }

  public void securityError() {
  }

  public void sessionShutdown() {
  }

}
