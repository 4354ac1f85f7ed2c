/*
 * Computes a keyed digest with native hmacsha1, using the key given at construction. The input is
 * either one byte range or several DataBuffers joined end to end.
 */
package com.seltaren.foundation.crypto;

import com.seltaren.foundation.utils.DataBuffer;

public class HMACSHA1 {
    private byte[] key;

    public HMACSHA1(byte[] key) {
        this.key = key;
    }

    /**
     * The range is copied into a fresh buffer, so data is left unchanged. offset + length must fit
     * inside data, or arraycopy throws.
     */
    public byte[] compute(byte[] data, int offset, int length) {
        byte[] part = new byte[length];
        System.arraycopy(data, offset, part, 0, length);
        DataBuffer buffer = new DataBuffer();
        buffer.setBuffer(part);
        return compute(new DataBuffer[] { buffer });
    }

    public byte[] compute(DataBuffer[] buffers) {
        int bufCount = buffers.length;
        int totalLength = 0;
        // Null entries are skipped. Each buffer contributes the bytes from its position to its
        // length, and no position is moved.
        for (int i = 0; i < bufCount; i++) {
            if (buffers[i] != null) {
                totalLength += buffers[i].remaining();
            }
        }
        byte[] arrIn = new byte[totalLength];
        int len = 0;

        for (int i = 0; i < bufCount; i++) {
            DataBuffer b = buffers[i];
            if (b != null) {
                System.arraycopy(b.getBytes(), b.getPosition(), arrIn, len, b.remaining());
                len += b.remaining();
            }
        }

        // The native routine writes into a 128-byte scratch array and returns the digest size. The
        // result is trimmed to that count.
        byte[] arrOut = new byte[128];
        int digestSize = hmacsha1(arrIn, len, arrOut, key, key.length);
        byte[] digest = new byte[digestSize];

        System.arraycopy(arrOut, 0, digest, 0, digestSize);
        return digest;
    }

    private native int hmacsha1(byte[] in, int len, byte[] out, byte[] key, int key_len);
}
