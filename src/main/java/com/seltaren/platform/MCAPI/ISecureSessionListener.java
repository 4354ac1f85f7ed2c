package com.seltaren.platform.MCAPI;

/**
 * This is the interface to listen
 * to new events occurring in a secure session.
 */
public interface ISecureSessionListener {
	/** A packet or epoch names a key set that the session does not hold.
	 */
	public void handleMissingKeySet(ISecureSession session, int spi);
}
