package com.seltaren.foundation.crypto;

import com.seltaren.foundation.utils.DataBuffer;

/**
 * A cipher that decrypts buffers in place or into a destination.
 */
public interface IDecryptor {
    public void decrypt(DataBuffer destination, DataBuffer encryptedBuffer, int encryptedLength, DataBuffer initializationVector);
    public void decrypt(DataBuffer buf);
    public void decrypt(byte[] buf);
    public void reset(byte[] initializationVector);
}
