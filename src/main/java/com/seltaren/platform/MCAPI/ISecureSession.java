package com.seltaren.platform.MCAPI;

import com.seltaren.foundation.utils.DataBuffer;
import com.seltaren.platform.MCAPI.E2ESec.SecurityPolicy;

/** A session that also sets up packet crypto
 * and session-level security event handling.
 */
public interface ISecureSession extends IMSession {
	/**
	 * SecurityAssociation takes the same pairs; there a null key or another policy turns that part off.
	 */
	public void createSA(int spi, SecurityPolicy cryptoPolicy, DataBuffer cryptoKey, SecurityPolicy integrityPolicy, DataBuffer integrityKey);
	public void setSecurityListener(ISecureSessionListener listener);
	void setSpecialSAs(int channel, int epochSpi, int packetSpi);
	void setDefaultSAs(int epochSpi, int packetSpi);
}
