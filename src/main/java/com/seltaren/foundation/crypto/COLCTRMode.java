/*
 * Counter-mode stream cipher: a counter block is incremented as a big-endian number, a subclass
 * encrypts it through _doECB to get a keystream block, and that keystream is XORed into the data
 * in place, so encryption and decryption are the same operation. A subclass must call setBlockSize
 * before use. The counter and the position inside the current keystream block are instance state.
 * Byte-array calls therefore continue the stream where the last call stopped. Calls that take an
 * IV, and reset, restart it.
 */
package com.seltaren.foundation.crypto;

import com.seltaren.foundation.colException.COLException;
import com.seltaren.foundation.utils.DataBuffer;

import java.io.IOException;

public abstract class COLCTRMode implements IEncryptor, IDecryptor {

    /**
     * Counter block length in bytes; it stays zero until setBlockSize is called, and every IV
     * length is checked against it.
     */
    private int _blockSize = 0;

    protected void setBlockSize(int blockSize) {
        _blockSize = blockSize;
    }

    public int getBlockSize() {
        return _blockSize;
    }

    // IDecryptor
    public void decrypt(DataBuffer destination, DataBuffer encryptedBuffer,
            int encryptedLength, DataBuffer initializationVector) {
        _apply(destination, encryptedBuffer, encryptedLength, initializationVector);
    }

    // IEncryptor
    public void encrypt(DataBuffer destination, DataBuffer plainBuffer,
            int plainLength, DataBuffer initializationVector) {
        _apply(destination, plainBuffer, plainLength, initializationVector);
    }

    protected void _apply(DataBuffer destination, DataBuffer dataBuffer,
            int length, DataBuffer initializationVector) {
        // The IV must be exactly one block long; each call of this form restarts the keystream
        // from that IV.
        if (initializationVector.getLength() != _blockSize)
            throw new COLException(this, "invalid IV length");
        _iv = initializationVector.exportBuffer();
        _keyStreamIndex = 0;

        byte[] buffer = null;
        // With no destination the buffer's own array is transformed; with a destination, the array
        // from exportBuffer is transformed and then written out.
        if (destination == null) {
            buffer = dataBuffer.getBuffer();
        }
        else {
            buffer = dataBuffer.exportBuffer();
        }

        // Only length bytes starting at the buffer's position are processed; dataLength is saved
        // so the length can be restored below.
        int offset = dataBuffer.getPosition();
        int dataLength = dataBuffer.getLength();
        _apply(buffer, offset, length);
        if (destination != null) {
            try {
                destination.write(buffer, offset, length);
            }
            catch (IOException e) {
                throw new COLException(this, "Could not write buffer", e);
            }
        }
        else if (!DataBuffer.sharesContent()) {
            dataBuffer.setBuffer(buffer);
            dataBuffer.setLength(dataLength);
        }
    }

    /**
     * Counter block, advanced in place each time a new keystream block starts.
     */
    private byte[] _iv = null;
    /**
     * Position within the current keystream block, kept between calls so that a stream split over
     * several calls stays aligned.
     */
    private int _keyStreamIndex = 0;

    protected void _apply(byte[] data, int offset, int length) {
        int end = offset + length;
        int dest = offset;
        int k;
        int iv_len = _iv.length;
        byte[] keyStream = null;

        for (int i = offset; i < end;) {
            // A new block starts only once the previous one is used up, and the counter is
            // incremented first, so the first block is made from the IV plus one.
            if (_keyStreamIndex == 0) {
                // Increment with carry from the last byte: trailing bytes 0x12 0xFF become 0x13
                // 0x00, because the loop stops at the first byte that did not wrap to zero.
                for (k = iv_len - 1; k >= 0; k--) {
                    _iv[k] = (byte)(++_iv[k] & 0xFF);
                    if (_iv[k] != 0)
                        break;
                }
            }
            try {
                // The keystream is recomputed from the current counter on every pass, which lets a
                // later call resume in the middle of a block.
                keyStream = _doECB(_iv, keyStream);
            }
            catch (Exception e) {
                throw new COLException(this, "Could not encrypt/decrypt buffer", e);
            }

            // Example: with a block of 16, index 10 and 20 bytes left, nbBytes = min(20, 6) = 6;
            // the index reaches 16 and goes back to 0, so the next pass increments the counter.
            int nbBytes = Math.min(end - i, iv_len - _keyStreamIndex);
            for (k = 0; k < nbBytes; k++) {
                data[dest++] ^= keyStream[_keyStreamIndex++];
            }
            i += k;
            if (_keyStreamIndex == iv_len) {
                _keyStreamIndex = 0;
            }
        }
    }

    // IEncryptor and IDecryptor
    public void reset(byte[] initializationVector) {
        // Starts a fresh counter of block size: a null IV leaves its bytes at Java's default, and
        // an IV of any other length is rejected.
        _keyStreamIndex = 0;
        _iv = new byte[_blockSize];
        if (initializationVector != null) {
            if (initializationVector.length != _iv.length)
                throw new COLException(this, "Bad initialization vector");
            System.arraycopy(initializationVector, 0, _iv, 0, initializationVector.length);
        }
    }

    // IDecryptor
    public void decrypt(DataBuffer buf) {
        // Decryption is the same XOR as encryption.
        encrypt(buf);
    }

    public void decrypt(byte[] buf) {
        _apply(buf, 0, buf.length);
    }

    /**
     * Argument order is length, then offset.
     */
    public void decrypt(byte[] buf, int length, int off) {
        _apply(buf, off, length);
    }

    // IEncryptor
    public void encrypt(DataBuffer dataBuffer) {
        // Processes dataLength bytes from index 0 whatever the buffer's position is, and keeps the
        // current counter and keystream position.
        int dataLength = dataBuffer.getLength();
        byte[] buffer = dataBuffer.getBuffer();

        _apply(buffer, 0, dataLength);

        if (!DataBuffer.sharesContent()) {
            dataBuffer.setBuffer(buffer);
            dataBuffer.setLength(dataLength);
        }
    }

    public void encrypt(byte[] buf) {
        _apply(buf, 0, buf.length);
    }

    public void encrypt(byte[] buf, int length, int off) {
        _apply(buf, off, length);
    }

    /**
     * Subclass hook: the first argument is the counter block to encrypt; the second is the
     * previous keystream result, null on the first pass of each call. The returned array is XORed
     * into the data.
     */
    protected abstract byte[] _doECB(byte[] encrypted, byte[] decrypted) throws Exception;
}
