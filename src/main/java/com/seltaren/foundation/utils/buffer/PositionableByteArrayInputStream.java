package com.seltaren.foundation.utils.buffer;

import java.io.ByteArrayInputStream;

/**
 * Extends ByteArrayInputStream to allow for get/sets of the position as well
 * as setting/retrieval of the backing array and setting of the count.
 */
public class PositionableByteArrayInputStream extends ByteArrayInputStream {
    
    /**
     * Constructor.  Supply a byte array to operate on. 
     * @param buffer the byte array to work on
     */
    public PositionableByteArrayInputStream(byte[] buffer) {
        super(buffer);
    }
    
    /**
     * Constructor.  Supply a byte array to operate on and 
     * a limit in that array's size to set as the max limit. 
     * @param buffer the byte array to work on
     * @param len the maximum number of bytes to use from the 
     * given buffer.
     */
    public PositionableByteArrayInputStream(byte[] buffer, int len) {
    	super(buffer, 0, len);
    }
    
    /**
     * @return the current position in the buffer
     */
    public int getPosition() {
        return pos;
    }
    
    /**
     * Set the current position in the buffer.
     * @param pos the position to set
     */
	public void setPosition(int pos) {
	    // Not bounds checked. Past count, reads report end of data and available goes negative.
	    this.pos = pos;
	}
	
    /**
     * Set the buffer to be read from
     * @param buff the data to read from
     */
	public void setBuffer(byte[] buff) {
	    this.buf = buff;
	}
	
	public byte[] getBuffer() {
		return buf;
	}
	
	public void setDataLength(int length) {
	    // Clamped so reads never index past the array, e.g. length 50 on a 32-byte array gives
	    // count 32.
	    count = Math.min(length, buf.length);
	}
	
	/**
	 * Reset the count and the position to zero.
	 */
	public void reset() {
	    // ByteArrayInputStream.reset returns to the mark; this instead empties the stream.
	    count = 0;
	    pos = 0;
	}
	
	/**
	 * @return the number of valid bytes written to the buffer
	 */
	public int getCount() {
		return count;
	}
}
