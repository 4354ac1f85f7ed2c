/*
 * Encrypts or decrypts a DataBuffer in AES counter mode through native code, and answers _doECB
 * with a JCE AES/ECB cipher. The constructor sets the block size to 16, initialises that cipher
 * for encryption, and has native setKey expand the key into roundKeys and return the round count.
 * transform then passes the buffer's bytes, the IV, the expanded key and that count to native aes,
 * and writes the result back in place.
 */
package com.seltaren.foundation.crypto;

import com.seltaren.foundation.utils.DataBuffer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import unnamed.CryptoException;

/**
 * AES counter mode with no padding. The key is set up once, at construction, and reused by every
 * block.
 */
public class CipherAESCTRNoPadding extends COLCTRMode {
    /**
     * Sixty ints hold 15 round keys of four words each, which is enough for AES-256's 14 rounds.
     */
    private int[] roundKeys = new int[60];
    private int rounds = 0;
    private Cipher cipher = null;

    public CipherAESCTRNoPadding(byte[] key) {
        setBlockSize(16);
        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            rounds = setKey(key, key.length, roundKeys);
        } catch (Exception e) {
            // A failure in the JCE setup or in the native key expansion is wrapped in a
            // CryptoException.
            throw new CryptoException(this, "Cannot set up AES", e);
        }
    }

    protected void transform(DataBuffer data, DataBuffer iv) {
        // The IV must be exactly one 16-byte block long.
        if (iv.getLength() != getBlockSize()) {
            throw new CryptoException(this, "invalid IV length");
        }

        data.setPosition(0);
        // The whole content, from index 0 up to the length, is copied out and transformed in the
        // copy. setContents then writes it back and resets the position to 0.
        byte[] data_as_bytes = data.toByteArray();
        int data_len = data.getLength();

        aes(data_as_bytes, data_len, iv.getBytes(), iv.getLength(), roundKeys, rounds);

        data.setContents(data_as_bytes, 0, data_len);
    }

    @Override
    protected byte[] _doECB(byte[] iv, byte[] usePadding) throws Exception {
        // Encrypts the given block with the ECB cipher initialised in the constructor.
        return cipher.doFinal(iv);
    }

    private native void aes(byte[] arrIn,
                            int len,
                            byte[] iv,
                            int iv_len,
                            int[] roundKeys,
                            int rounds);

    private native int setKey(byte[] cipherKey, int keyLen, int[] roundKeys);
}
