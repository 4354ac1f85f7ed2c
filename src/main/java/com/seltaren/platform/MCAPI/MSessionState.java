package com.seltaren.platform.MCAPI;

/**
 * The MSession states.
 *    
 **/
public class MSessionState {

	/** Session initially connects. */
	public static final String INIT = "INIT";
	/** Session connection is joined, and data flows as normal. */
	public static final String JOINED = "JOINED";
	/** Connection is lost while state == JOINED. */
	public static final String DISCONNECTED = "DISCONNECTED";
	/** The session has been left, dismissed, or ended by an error
	 * or session shutdown. */
	public static final String TERMINATED = "TERMINATED";
}
