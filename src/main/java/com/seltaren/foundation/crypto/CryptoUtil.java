package com.seltaren.foundation.crypto;

import java.security.SecureRandom;

/**
 * Cryptography functions
 */
public class CryptoUtil {

    /**
     * Generate a block of random bytes using a cryptographically strong generator
     */
    public static byte[] random(int numBytes) {
        SecureRandom r = new SecureRandom();
        byte[] ret = new byte[numBytes];
        for (int i = 0; i < numBytes; i++) {
            // nextInt(0x0100) gives 0 to 255; the cast turns 128 to 255 into negative bytes.
            ret[i] = (byte) r.nextInt(0x0100);
        }
        return ret;
    }

}
