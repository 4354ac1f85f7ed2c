package com.seltaren.platform.MCAPI;

import com.seltaren.foundation.event.Event;

/**
 * Meeting session event. 
 * 
 **/
public class MSessionEvent extends Event {

	/** A session was joined. */ 
	public static final String JOINED = "joined";
	/** There was an error joining a session. */ 
	public static final String JOIN_FAILED = "joinFailed";
	/*
	 *  Join attempt timed out. */
	public static final String JOIN_TIMEOUT = "joinTimeout";
	/**
	 * Dispatched as a GroupEvent, and only if someone listens for it.
	 */
	public static final String GROUP_MEMBERS = "groupMembers";
	/** Presence and role for all participants in the session. */
	public static final String PARTICIPANT_STATUS = "participantStatus";
	/** The participant was dismissed. */
	public static final String DISMISSED = "dismissed";
	/** The protocol for end-to-end exchange of a preshared key 
		failed. */
	public static final String E2ESEC_FAILED = "E2EsecFailed";
	/** The protocol for end-to-end exchange of a preshared key is 
		ready to be initiated. */
	public static final String E2ESEC_READY = "E2EsecReady";
	/*
	 * The session was terminated due to an error.
	 */
	public static final String ERROR = "error";
	/*
	 * The session was terminated due to a security error.
	 */
	public static final String SECURITY_ERROR = "securityError";
	/*
	 * After the reconnect attempt, the session could not be reached. */
	public static final String RECONNECT_FAILED = "reconnectFailed";
	/*
	 * Having lost connection to the server, the session has been restored. */
	public static final String RECONNECTED = "reconnected";
	/*
	 * The session was shut down; the session state proceeds to TERMINATED. */
	public static final String SESSION_SHUTDOWN = "sessionShutdown";
	/*
	 * Net connection was lost. */
	public static final String LOST_CONNECTION = "connectionLost";
	/*
	 * dispatched on leaving the session */
	public static final String LEFT = "leftSession";
	/**
	 * Dispatched with the new anchor and channel number whenever a tracked channel's stored anchor
	 * changes.
	 */
	public static final String ANCHOR_CHANGED = "anchorChanged";
	/** A channel was advertised in this meeting. */
	public static final String CHANNEL_ADVERTISE = "channelAdvertised";

	public IMSessionState session;
	public String currentState;

	/**
	 * Constructs a generic MSessionEvent.
	 * @param session the session dispatching this event
	 * @param type the event type
	 */
	public MSessionEvent(IMSessionState session, String type)
	{
		super(type);
		this.session = session;
		// The state is captured when the event is built. Dispatch is scheduled later, so this may
		// differ from the state when listeners run.
		this.currentState = session.getState();
	}

}
