package com.seltaren.foundation.crypto;

/**
 * Interface to the native PBKDF2 (SHA1) key derivation function
 */
public class PbKdf2SHA1 {
    /**
     * derivedKey is the output array. count is the PBKDF2 iteration count.
     */
    public static native void derive(
            byte[] password,
            byte[] salt,
            byte[] derivedKey,
            int count);
}
