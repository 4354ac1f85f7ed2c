package com.seltaren.foundation.utils.buffer;

import java.io.DataOutputStream;
import java.io.OutputStream;

/**
 * A DataOutputStream wrapper whose underlying ByteArrayOutputStream can be 
 * positioned.  This class provides the same basic methods of 
 * DataOutputStream but keeps a reference to the underlying 
 * PositionableByteArrayOutputStream to allow the stream to be positioned.
 */
public class ByteArrayDataOutputStream extends DataOutputStream {

    /**
     * The same object as the inherited out field, kept typed so the position and array can be
     * changed.
     */
    private PositionableByteArrayOutputStream _stream;
    
    /**
     * Constructor.  Initialize the internal byte array to be at least as large as the size specified.
     * @param size the initial size of the internal byte array.
     */
    public ByteArrayDataOutputStream(int size) {
        // DataOutputStream needs its target in the constructor, so null is passed and the
        // protected out field is set once _stream exists.
        super((OutputStream)null);
        _stream = new PositionableByteArrayOutputStream(size);
        out = _stream;
    }
    
    /**
     * Constructor.  Used the given byte array as the initial byte array.
     * @param arr the byte array to use as the internal data array.
     */
    public ByteArrayDataOutputStream(byte[] arr) {
        super((OutputStream)null);
        // The array is used as given, not copied; writes go into it until growth replaces it.
        _stream = new PositionableByteArrayOutputStream(arr);
        out = _stream;
    }
    
    /**
     * Empty constructor.  Default size for the internal data array will be 
     * 32 bytes.
     */
    public ByteArrayDataOutputStream() {
        super((OutputStream)null);
        _stream = new PositionableByteArrayOutputStream();
        out= _stream;
    }
    
    /**
     * @return the current position in the buffer
     */
    public int getPosition() {
        return _stream.getPosition();
    }
    
    /**
     * Set the current position in the buffer.
     * @param pos the position to set
     */
    public void setPosition(int pos) {
        // The position is the underlying count, so moving it back also shortens what size and
        // toByteArray report.
        _stream.setPosition(pos);
    }

    /**
     * @return the number of bytes available before space will need 
     * to be allocated.
     */
    public int available() {
        // Spare capacity, not unread data.
        return _stream.available();
    }
    
    /**
     * @return the data buffer
     */
    public byte[] getBuffer() {
        return _stream.getBuffer();
    }

    /**
     * Set the data buffer.  Note that count will not be changed.
     * @param buffer data buffer to be used
     */
    public void setBuffer(byte[] buffer) {
        _stream.setBuffer(buffer);
    }
    
    /**
     * Set the count and the position to len
     * @param len the length of the data in the buffer
     */
    public void setDataLength(int len) {
        _stream.setDataLength(len);
    }

    /**
     * @see com.seltaren.foundation.utils.buffer.PositionableByteArrayOutputStream#reset
     */
    public void reset() {
        _stream.reset();
    }
}
