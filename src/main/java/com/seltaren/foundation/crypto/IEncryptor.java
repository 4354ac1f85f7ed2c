package com.seltaren.foundation.crypto;

import com.seltaren.foundation.utils.DataBuffer;

/**
 * A cipher that encrypts buffers in place or into a destination.
 */
public interface IEncryptor {
    public void encrypt(DataBuffer destination, DataBuffer plainBuffer, int plainLength, DataBuffer initializationVector);
    public void encrypt(DataBuffer dataBuffer);
    public void encrypt(byte[] buf);
    public void reset(byte[] initializationVector);
}
