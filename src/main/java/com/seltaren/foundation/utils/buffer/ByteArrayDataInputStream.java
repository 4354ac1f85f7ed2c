package com.seltaren.foundation.utils.buffer;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * A DataInputStream wrapper whose underlying ByteArrayInputStream can be 
 * positioned.  This class provides the same basic methods of 
 * DataInputStream but keeps a reference to the underlying 
 * PositionableByteArrayInputStream to allow the stream to be positioned.
 */
public class ByteArrayDataInputStream extends DataInputStream {
    
    /**
     * The same object as the inherited in field, kept with its own type so position, array and
     * count can be changed.
     */
    PositionableByteArrayInputStream _stream;
    
    /**
     * Constructor.  Supply a byte array to operate on. 
     * @param buffer the byte array to work on
     */
    public ByteArrayDataInputStream(byte[] buffer) {
        // DataInputStream takes its source in the constructor, before _stream can exist, so null
        // is passed and the protected in field is set right after.
        super((InputStream)null);
        _stream = new PositionableByteArrayInputStream(buffer);
        in = _stream;
    }
    
    /**
     * Constructor.  Supply a byte array to operate on and 
     * a limit in that array's size to set as the max limit. 
     * @param buffer the byte array to work on
     * @param len the maximum number of bytes to use from the 
     * given buffer.
     */
    public ByteArrayDataInputStream(byte[] buffer, int len) {
        super((InputStream)null);
        _stream = new PositionableByteArrayInputStream(buffer, len);
        in = _stream;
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
        _stream.setPosition(pos);
    }
    
    /**
     * @return the number of bytes available to be read
     */
    public int available() {
        // This is count minus position, and negative when the position was set past the count.
        return _stream.available();
    }
    
    /**
     * Set the buffer to be read from
     * @param buff the data to read from
     */
    public void setBuffer(byte[] buff) {
        // Count and position are left unchanged.
        _stream.setBuffer(buff);
    }
    
    public byte[] getBuffer() {
        return _stream.getBuffer();
    }
    
    public void setDataLength(int length) {
        _stream.setDataLength(length);
    }
    
    /**
     * @see com.seltaren.foundation.utils.buffer.PositionableByteArrayInputStream#reset
     */
    public void reset() {
        // Empties the stream instead of returning to a mark; nothing is readable until the data
        // length is set again.
        _stream.reset();
    }
    
    /**
     * @return the number of bytes written to the buffer
     */
    public int getCount() {
        return _stream.getCount();
    }
}
