package com.seltaren.universal.helpers;

import com.seltaren.foundation.colException.COLException;
import com.seltaren.foundation.crypto.ANSIX942;
import com.seltaren.foundation.crypto.HMACSHA1;
import com.seltaren.foundation.crypto.PbKdf2SHA1;
import com.seltaren.foundation.utils.DataBuffer;

import java.nio.charset.StandardCharsets;

/**
 * Builds one secret from an optional PBKDF2 part followed by optional raw secret bytes, then
 * derives 16-byte per-ID keys from it with ANSI X9.42.
 */
public class KeyGenerator
{
	// Public ints
	public static final int eEncryptionSalt = 0;
	public static final int eIntegritySalt = 1;
	public static final int keySize = 16;
    private DataBuffer _secret = new DataBuffer();
    public KeyGenerator(byte[] secret, String password, byte[] salt) 
	{
		super();
		_salt = salt;
		try 
		{
			// If a password is present, derive a 256-bit key from it
			// with PBKDF2
			if (password != null && password.length() != 0) 
			{
				// 32 bytes (keySize * 2), written ahead of any raw secret bytes.
				byte[] keyBytes = new byte[keySize * 2];
				int iterationCount = 4096;
				PbKdf2SHA1.derive(password.getBytes(StandardCharsets.UTF_8), salt, keyBytes,
						iterationCount);
				_secret.write(keyBytes);
			}
			// Append the raw secret, if any
			if (secret != null && secret.length != 0)
				_secret.write(secret);
			
		} catch (Exception e) {
			throw new COLException(this, "Error creating secret.", e);
		} finally {
			// Rewinds even after a failed write, so every later derive reads the secret from its
			// start.
			_secret.rewind();
		}
	}
	public DataBuffer deriveSalt(int mcID, int type) {
		// The salt is the stored salt followed by one byte of the ID
		// and one byte of the salt type (encryption or integrity).
		DataBuffer saltBuffer = new DataBuffer();
		try {
			if (_salt != null && _salt.length != 0)
				saltBuffer.write(_salt);
			// A 16-byte stored salt gives an 18-byte result: salt, then ID byte, then type byte.
			saltBuffer.writeByte(mcID);
			saltBuffer.writeByte(type);
		} catch (Exception e) {
			throw new COLException(this, "Error deriving Salt.", e);
		} finally {
			saltBuffer.rewind();
		}
		return saltBuffer;
	}
    public DataBuffer getEncryptionKey(int mcID) {
		DataBuffer salt = deriveSalt(mcID, eEncryptionSalt);
		ANSIX942 algorithm = new ANSIX942();
		DataBuffer key;
		key = algorithm.derive(_secret, salt, keySize);
		key.rewind();
		return key;
	}
    public byte[] getEncryptionKey() 
	{
		DataBuffer key;
		key = this._secret;
		// Returns the combined secret itself, not a per-ID derived key.
		return key.exportBuffer();
	}
    public DataBuffer getIntegrityKey(int mcID) {
		DataBuffer salt = deriveSalt(mcID, eIntegritySalt);
		ANSIX942 algorithm = new ANSIX942();
		DataBuffer key;
		key = algorithm.derive(_secret, salt, keySize);
		key.rewind();
		return key;
	}   
    public byte[] getSaltSignature()
	{
		// A one-element array because compute takes an array of buffers.
		DataBuffer saltBuffer[] = new DataBuffer[1];
		saltBuffer[0] = new DataBuffer();

		// Get salt buffer
		try {
			saltBuffer[0].write(_salt);
			saltBuffer[0].rewind();
		} catch (Exception exc) {
			throw new COLException(this,
					"_createSignature() Failed to write salt into saltBuffer",
					exc);
		}
		// Derive a key from the secret and the salt
		ANSIX942 algorithm = new ANSIX942();
		DataBuffer derivedKey = algorithm.derive(_secret, saltBuffer[0],
				keySize);
		derivedKey.rewind();

		HMACSHA1 alg = new HMACSHA1(derivedKey.exportBuffer());
		return alg.compute(saltBuffer);
		
		
	}

	public byte[] _salt;
}
