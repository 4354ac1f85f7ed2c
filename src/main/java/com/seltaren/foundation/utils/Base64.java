package com.seltaren.foundation.utils;

/**
 * Base64 text for the contents of DataBuffers (standard alphabet, padded).
 */
public class Base64 {

    public static DataBuffer decode(String text) {
        DataBuffer buffer = new DataBuffer();
        buffer.setBuffer(java.util.Base64.getDecoder().decode(text));
        return buffer;
    }

    /**
     * Encodes the whole content, whatever the position.
     */
    public static String encode(DataBuffer buffer) {
        return java.util.Base64.getEncoder().encodeToString(buffer.toByteArray());
    }

    /**
     * Encodes length bytes from offset as ASCII bytes. No flags are defined:
     * flags is ignored.
     */
    public static byte[] encodeToBytes(DataBuffer buffer, int offset, int length, int flags) {
        byte[] data = new byte[length];
        System.arraycopy(buffer.toByteArray(), offset, data, 0, length);
        return java.util.Base64.getEncoder().encode(data);
    }
}
