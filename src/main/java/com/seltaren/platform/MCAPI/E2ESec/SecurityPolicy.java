package com.seltaren.platform.MCAPI.E2ESec;

public class SecurityPolicy {
	
	/**
	 * SecurityAssociation compares these by identity, so only these instances select a cipher or MAC.
	 */
	public static final SecurityPolicy eCryptoNone = new SecurityPolicy(1, 0, 0);
	
	public static final SecurityPolicy eCryptoAES128_CTR = new SecurityPolicy(1, 1, 2);
	
	public static final SecurityPolicy eIntegrityNone = new SecurityPolicy(3, 0, 0);
	
	public static final SecurityPolicy eIntegrityHMAC_SHA1 = new SecurityPolicy(3, 1, 1);
	
	private int family;
	private int keyed;
	private int tagBytes;
	
	public SecurityPolicy(int family, int keyed, int tagBytes) {
		this.family = family;
		this.keyed = keyed;
		this.tagBytes = tagBytes;
	}

	
}
