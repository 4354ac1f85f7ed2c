/*
 * Derives symmetric keys from a secret buffer, an optional phrase and a salt. The constructor
 * builds a static secret from the phrase bytes followed by the secret. A successful updateSalt
 * replaces the salt and builds a dynamic secret from a PBKDF2 derivation of the phrase plus the
 * secret, returning an HMAC-SHA1 signature of the salt. getKey uses the dynamic secret whenever
 * one exists, else the static one, and runs ANSI X9.42 over it with the stored salt, the requested
 * size and a key-type byte.
 */
package com.seltaren.platform.MCAPI.E2ESec;

import com.seltaren.foundation.colException.COLException;
import com.seltaren.foundation.crypto.ANSIX942;
import com.seltaren.foundation.crypto.HMACSHA1;
import com.seltaren.foundation.crypto.PbKdf2SHA1;
import com.seltaren.foundation.utils.Base64;
import com.seltaren.foundation.utils.DataBuffer;
import com.seltaren.foundation.utils.TextUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class KeyGenerator {

	/**
	 * updateSalt ignores shorter salts: a 3-byte salt returns null and leaves the generator in
	 * static mode.
	 */
	final public static int	minSaltLen = 4;
	final private DataBuffer _secret = new DataBuffer();
	private DataBuffer _salt = new DataBuffer();
	final private DataBuffer _static = new DataBuffer();
	/**
	 * Non-empty only after a successful updateSalt; getKey checks its length to choose between
	 * dynamic and static mode.
	 */
	private DataBuffer _dynamic = new DataBuffer();

	final private String _phrase; // if null, "".

	/**
	 * getKey always asks X9.42 for this many bytes; its keysize argument only goes into the salt.
	 */
	final public static int keySize = 16;

	/**
	 * Written as the last salt byte in getKey, so encryption and integrity keys come from
	 * different salts.
	 */
	final public static int eEncryptionSalt = 0;
	final public static int eIntegritySalt = 1;

	/**
	 * 
	 * @param secret  password
	 * @param phrase
	 * @param salt
	 */
	public KeyGenerator(DataBuffer secret, String phrase, DataBuffer salt) {
		_phrase = phrase == null ? "" : phrase;
		try {
		_secret.append(secret);
		_secret.rewind();

		if(salt != null)
			_salt.append(salt);
		_salt.rewind();

		_static.writeBytes(_phrase);
		_static.append(_secret);
		} catch (IOException e) {
			throw new COLException(this, "KeyGenerator()", e);
		}

		_static.rewind();
	}

	/**
	 * pass in null for toCheck to skip verifying the signature of the salt.
	 * 
	 * @param salt
	 *            used in key derivation.
	 * @param toCheck
	 * @return signature of the salt if successful. null
	 *         otherwise.
	 */
	public DataBuffer updateSalt(DataBuffer salt, DataBuffer toCheck) {
		DataBuffer mySig = null;
		// Cleared before any check, so a short or badly signed salt drops back to the static
		// secret, while _salt keeps its previous value.
		_dynamic.reset();

		if (salt.available() >= minSaltLen) {
		    byte aSalt[] = TextUtil.copyToBytes(salt);
			DataBuffer derivedSecret = _getCombinedSecret(_secret, _phrase,
					aSalt);
			DataBuffer theSig = _getSig(derivedSecret, salt);
			// An empty toCheck skips verification like null; bytes are compared from toCheck's
			// current position without moving it.
			if(toCheck != null && toCheck.available() > 0){
				int sigLen = theSig.available();
				if(toCheck.available() != sigLen)
					return null;
				for(int ai = 0, ti = toCheck.getPosition(); ai < sigLen; ai++, ti++){
					if ((theSig.getAt(ai) & 0xff) != (toCheck.getAt(ti) & 0xff))
						return null;
				}
			}
			try {
			_salt.reset();
			_salt.write(aSalt);

			_salt.rewind();

			derivedSecret.rewind();
			_dynamic.append(derivedSecret);
			} catch (IOException e) {
				throw new COLException(this, "updateSalt()", e);
			}
			_dynamic.rewind();

			mySig = theSig;
		}
		return mySig;
	}

	private static DataBuffer _getCombinedSecret (
		DataBuffer aSecret,
		String aPhrase,
		byte [] aSalt) {
		DataBuffer retVal = new DataBuffer();

		// With a non-empty phrase the result is 32 PBKDF2-HMAC-SHA1 bytes (4096 iterations over
		// the UTF-8 phrase) followed by the secret; otherwise it is only a copy of the secret.
		if(aPhrase != null && aPhrase.length() > 0){
			byte [] derivedSecret = new byte[32];
			PbKdf2SHA1.derive(aPhrase.getBytes(StandardCharsets.UTF_8), aSalt, derivedSecret, 4096);
			retVal.importBuffer(derivedSecret, 0, derivedSecret.length);
		}
		try {
			retVal.append(aSecret);
		} catch (IOException e) {
			throw new COLException(KeyGenerator.class, "_getCombinedSecret()", e);
		}

		retVal.rewind();
		return retVal;
	}

	private static DataBuffer _getSig(DataBuffer secret, DataBuffer salt){
		byte [] saltBytes = TextUtil.copyToBytes(salt);

		// A 16-byte HMAC key is derived by X9.42 from the combined secret and salt, then HMAC-SHA1
		// over the salt bytes gives the 20-byte signature.
		DataBuffer hmac =
			ANSIX942.derive(secret, salt, 16);

		byte [] hmacBytes = hmac.exportBuffer();
		HMACSHA1 sha1 = new HMACSHA1(hmacBytes);

		byte [] theSig =
			sha1.compute(saltBytes, 0, saltBytes.length);

		DataBuffer retVal = new DataBuffer();
		retVal.setBuffer(theSig);
		return retVal;
	}

	/**
	 * 
	 * @param keysize
	 * @return
	 */
	public DataBuffer getEncryptionKey(int keysize) {
		return getKey(keysize, eEncryptionSalt);
	}

	/**
	 * 
	 * @param keysize
	 * @return
	 */
	public DataBuffer getIntegrityKey(int keysize) {
		return getKey(keysize, eIntegritySalt);
	}

	/**
	 * 
	 * @param keysize
	 * @param type
	 * @return null if the key derivation input cannot be built.
	 */
	public DataBuffer getKey(int keysize, int type) {
		final boolean dynamic = _dynamic.getLength() > 0;
		DataBuffer secret = dynamic ? _dynamic : _static;

		// Use ANSI X9.42 to generate the key

		DataBuffer salt = new DataBuffer();
		try {
			salt.append(_salt);
			// With an 8-byte salt, keysize 16 and type 1, the salt becomes 10 bytes ending in 0x10
			// 0x01.
			salt.writeByte(keysize);
			salt.writeByte(type);
		} catch (Exception e) {
			return null;
		}

		salt.rewind();

		// In static mode the X9.42 salt is the Base64 text of those bytes rather than the raw
		// bytes.
		if (!dynamic) {
			salt.setBuffer(Base64.encodeToBytes(salt, 0, salt
					.getLength(), 0));
		}

		DataBuffer derivedSecret = ANSIX942
				.derive(secret, salt, keySize);
		derivedSecret.rewind();
		return derivedSecret;
	}

}
