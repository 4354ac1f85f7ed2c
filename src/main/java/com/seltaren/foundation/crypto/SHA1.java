/*
 * Computes SHA-1 digests either with native code or with the platform MessageDigest. The second
 * argument of computeDigest chooses which.
 */
package com.seltaren.foundation.crypto;

import java.security.MessageDigest;

import unnamed.CryptoException;

public class SHA1 {
    /**
     * Set from native hashSize when the object is built.
     */
    private final int digestSize = hashSize();
    private MessageDigest digest = null;

    public int getDigestSize() {
        return digestSize;
    }

    public byte[] computeDigest(byte[] dataPtr, int normalOrJava, int len) {
        byte[] digestResult;
        // Zero hashes the first len bytes natively. Any other value selects MessageDigest and also
        // serves as the start offset, so (data, 4, 10) hashes data[4] to data[13].
        if (normalOrJava == 0) {
            digestResult = new byte[digestSize];
            sha1(dataPtr, len, digestResult);
        } else {
            initDigest();
            digest.update(dataPtr, normalOrJava, len);
            digestResult = digest.digest();
        }
        return digestResult;
    }

    /**
     * Created once, on first use, and then reused. digest() resets it after each call.
     */
    private void initDigest() {
        if (digest == null) {
            try {
                digest = MessageDigest.getInstance("SHA-1");
            } catch (Exception e) {
                throw new CryptoException(this, "Cannot create sha1 message digest", e);
            }
        }
    }

    private native int hashSize();

    private native void sha1(byte[] in, int len, byte[] digest);
}
