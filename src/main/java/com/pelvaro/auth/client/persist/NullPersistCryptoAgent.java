package com.pelvaro.auth.client.persist;

/**
 * The crypto agent used when the caller sets none: the state passes unchanged.
 */
public class NullPersistCryptoAgent implements IPersistCryptoAgent {

	@Override
	public byte[] encryptMessage(byte[] plainText) {
		return plainText;
	}

	@Override
	public byte[] decryptMessage(byte[] cypherText) {
		return cypherText;
	}
}
