/*
 * Serializes any object with Java object streams and encrypts the bytes with an AES cipher under
 * caller-supplied raw key bytes, and reverses this to restore the object; getSecretKey produces
 * fresh random key bytes for that use. The same key bytes must go to encrypt and decrypt, and a
 * null input on either side comes back as null without touching the cipher.
 */
package com.seltaren.universal.helpers.preferences;

import com.seltaren.foundation.basicLogger.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

class G2MCryptoHelper
{
    /**
     * keyLength is in bits and goes straight to KeyGenerator.init, so 128 gives a 16-byte encoded
     * key.
     */
    private SecretKey generateKey(final int keyLength) throws NoSuchAlgorithmException {
        final SecureRandom random = new SecureRandom();
        final KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(keyLength, random);
        final SecretKey secretKey = keyGenerator.generateKey();
        return secretKey;
    }
    
    public <T> T decrypt(final byte[] encryptedValue, final byte[] key) throws Exception {
        Object returnObject = null;
        if (encryptedValue != null) {
            final Cipher c = Cipher.getInstance("AES");
            // Mode 2 is Cipher.DECRYPT_MODE; the whole key array becomes the AES key, so its
            // length must be a valid AES key size.
            c.init(2, new SecretKeySpec(key, 0, key.length, "AES"));
            final byte[] decryptedValue = c.doFinal(encryptedValue);
            final ObjectInputStream inputStream = new ObjectInputStream(new ByteArrayInputStream(decryptedValue));
            returnObject = inputStream.readObject();
        }
        // The cast is unchecked, so a wrong T surfaces as a ClassCastException where the caller
        // assigns the result.
        return (T)returnObject;
    }
    
    public <T> byte[] encrypt(final T value, final byte[] key) throws Exception {
        byte[] encryptedValue = null;
        if (value != null) {
            final Cipher c = Cipher.getInstance("AES");
            c.init(1, new SecretKeySpec(key, 0, key.length, "AES"));
            final ByteArrayOutputStream valueByteArray = new ByteArrayOutputStream();
            final ObjectOutputStream outputStream = new ObjectOutputStream(valueByteArray);
            outputStream.writeObject(value);
            encryptedValue = c.doFinal(valueByteArray.toByteArray());
        }
        return encryptedValue;
    }
    
    public byte[] getSecretKey(final int keyLength) {
        byte[] secretKey = null;
        try {
            secretKey = generateKey(keyLength).getEncoded();
        }
        catch (Exception e) {
            // Any failure, including an unsupported key length, is logged and leaves the result
            // null, so callers must check it.
            Log.error("G2MCryptoHelper :: Exception in getSecretKey()", e);
        }
        return secretKey;
    }
}
