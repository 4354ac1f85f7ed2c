/*
 * Reports a failed session join with one of the listed reason codes and picks the event name from
 * the session's participant ID.
 */
package com.seltaren.platform.MCAPI;

public class JoinFailureEvent extends MSessionEvent
{

// reasons
public static final int eBadProtocol        = 2025;
public static final int eNoAccess           = 2006;
public static final int eNotFound           = 2008;
public static final int eSessionIsFull      = 6011;
public static final int eParticipantIsGone  = 6009;
public static final int eParticipantIsDismissed  = 6016;

public int reason;

@Override
public String toString()
{
    return super.toString() +
        " [reason=" + reason +
        "]";
}

public JoinFailureEvent(IMSessionState session, int reason)
{
    // A positive participant ID names the event "reconnectFailed", and zero or a negative ID names
    // it "joinFailed"; a null session throws here before the reason is stored.
    super(session, (session.getParticipantId() > 0) ? "reconnectFailed" : "joinFailed");
    this.reason = reason;
}

}
