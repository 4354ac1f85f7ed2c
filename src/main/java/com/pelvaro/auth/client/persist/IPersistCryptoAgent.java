package com.pelvaro.auth.client.persist;

/**
 * Encrypts the persistent state of an authorizer before it is handed out, and decrypts it when
 * it is given back to a builder.
 */
public interface IPersistCryptoAgent {

	byte[] encryptMessage(byte[] plainText);

	byte[] decryptMessage(byte[] cypherText);
}
