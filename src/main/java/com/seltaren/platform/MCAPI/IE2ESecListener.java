package com.seltaren.platform.MCAPI;

/**
 * Callback for secure sessions; its only event is a missing key set.
 */
public interface IE2ESecListener {
	
	/**
	 * Fires if the key set cannot be found
	 * @param session
	 * @param e2eID
	 */
	public void handleMissingKeySet(ISecureSession session, int e2eID);
}
