package com.seltaren.foundation.utils.buffer;

import java.io.ByteArrayOutputStream;

/**
 * Extends ByteArrayOutputStream to allow for get/sets of the position as well
 * as setting/retreiving of the backing array as well as a limit check.
 */
public class PositionableByteArrayOutputStream extends ByteArrayOutputStream {
	
    /**
     * Constructor.  The given byte array can be used as an expanding 
     * data array by this class instance.
     * @param arr the byte array for this data buffer
     */
    public PositionableByteArrayOutputStream(byte[] arr) {
    	// super(0) allocates an empty array that is replaced at once; the given array is used
    	// without copying.
    	super(0);
    	buf = arr;
    }
    
    /**
     * Constructor.  Initialize the internal byte array to be 
     * at least as large as the size specified.
     * @param size the initial size of the internal byte array.
     */
    public PositionableByteArrayOutputStream(int size) {
        super(size);		
    }
    
    /**
     * Empty constructor.  Default size for the internal data array will be 
     * 32 bytes.
     */
    public PositionableByteArrayOutputStream() {
        super(32);		
    }
    
    /**
     * @return the current position in the buffer
     */
    public int getPosition() {
        return count;
    }

    /**
     * Set the current position in the buffer.
     * @param pos the position to set
     */
	public void setPosition(int pos) {
	    // count doubles as position. Not bounds checked; a later write past the array end grows
	    // the array.
	    count = pos;
	}
	
	/**
	 * Set the buffer to hold the new byte array.  Note that count will not be changed.
	 * @param buff new buffer
	 */
	public void setBuffer(byte[] buff) {
	    buf = buff;
	}
	
    /**
     * @return the buffer in use
     */
	public byte[] getBuffer() {
	    return buf;
	}
	
    /**
     * @return the number of bytes available before space will need 
     * to be allocated.
     */
	public int available() {
		// Negative when the position is past the array end.
		return buf.length - count;
	}
	
    /**
     * Set the count and the position to len
     * @param len the length of the data written to the buffer
     */
	public void setDataLength(int len) {
		// Unlike the input side, this is not clamped to the array length.
		setPosition(len);
	}
}
