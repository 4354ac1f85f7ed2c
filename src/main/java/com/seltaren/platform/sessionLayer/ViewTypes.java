/*
 * Integer constants for session-layer enumerations, grouped by kind: roles, authority levels,
 * session types, entity kinds, participant and session states, leave reasons, and dismissal and
 * liveness flags. Values are unique only within a group; 1 means eParticipantRole,
 * eUnauthenticated or eInfraSession depending on context.
 */
package com.seltaren.platform.sessionLayer;

public class ViewTypes {
    /**
     * In this group and the next five, 0 is reserved for an invalid or unset value.
     */
    public static final int eInvalidRole = 0;
    public static final int eParticipantRole = 1;
    public static final int eAuthorRole = 2;
    public static final int eSuperuserRole = 3;
    public static final int eInfrastructureRole = 4;

    public static final int eInvalidAuthority = 0;
    public static final int eUnauthenticated = 1;
    public static final int eAuthenticated = 2;
    public static final int eAuthVolunteer = 3;
    public static final int eAuthenticator = 4;

    public static final int eInvalidSessionType = 0;
    public static final int eInfraSession = 1;
    public static final int eUserSession = 2;

    public static final int eInvalidEntity = 0;
    public static final int eMCSEntity = 1;
    public static final int eMGWEntity = 2;
    public static final int eEGWEntity = 3;
    public static final int eBrokerEntity = 4;
    public static final int eEPEntity = 5;
    public static final int eVGWEntity = 6;
    public static final int eVCBEntity = 7;

    public static final int eInvalidParticipantState = 0;
    public static final int eParticipantActive = 1;
    public static final int eParticipantLeaving = 2;
    public static final int eParticipantGone = 3;

    /**
     * Session states count upward through a session's life, from starting at 1 to destroyed at 7.
     */
    public static final int eInvalidSessionState = 0;
    public static final int eSessionStarting = 1;
    public static final int eSessionStarted = 2;
    public static final int eSessionActive = 3;
    public static final int eSessionShuttingDown = 4;
    public static final int eSessionShutDown = 5;
    public static final int eSessionDestroying = 6;
    public static final int eSessionDestroyed = 7;

    /**
     * These last three groups have no invalid value, so 0 is a real choice here: session end, not
     * dismissed, and live.
     */
    public static final int eLeaveSessionEnd = 0;
    public static final int eLeaveTimeout = 1;
    public static final int eLeaveDismissed = 2;
    public static final int eLeaveClean = 3;

    public static final int eParticipantNotDismissed = 0;
    public static final int eParticipantDismissed = 1;

    public static final int eParticipantLive = 0;
    public static final int eParticipantIdle = 1;
}
