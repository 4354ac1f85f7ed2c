package com.seltaren.platform.MCAPI;

import com.seltaren.foundation.event.IEventDispatcher;

/**
 * IMSessionState represents the state of an MSession.
 */
public interface IMSessionState extends IEventDispatcher {

/**
 * @return The session type.
 */
public int getType();

/**
 * @return A string representing the session state.
 */
public String getState();

/**
 * Return the participant ID of this session.
 * 
 * @return Participant ID
 */
public int getParticipantId();

/**
 * Return time that the session was joined.
 *
 * @return Time that the session was joined
 */
public long getJoinTime();

/**
 * @return The current time.
 */
public long getTime();

};
