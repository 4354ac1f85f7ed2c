package com.seltaren.foundation.utils.buffer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/*
 * The GenericDataBuffer class is backed by ByteArrayStreams that can be 
 * positioned.
 * 
 * The Data Buffer is capable of putting data into the buffer or retrieving
 * it from the buffer. The data is written to a byte array with the buffer
 * pointer indicate where the next position of the data should be written or 
 * read. Thus data will be automatically serialized into the data buffer when
 * data is added, and de-serialized automatically when extracted.
 *
 * The data buffer also provides automatic growth capabilities for the byte
 * array into which it is storing its data. If one wants to put more data into
 * the buffer than there is space remaining, the byte array will automatically
 * grow.
 *
 * The data buffer can also be used to read from any byte array buffer.
 */
public abstract class GenericDataBuffer implements DataInput, DataOutput {
	
	/**
	 * Both streams share one array. The output's count is the position; the input's count is the
	 * length and its pos mirrors the position. Reads copy the input position to the output, and
	 * writes resync the input.
	 */
	ByteArrayDataOutputStream _out;
	ByteArrayDataInputStream _in;
	
	/**
	 * Constructor.
	 */
	public GenericDataBuffer() {
	    this(0);
	}
	
    /**
     * Constructor.
     */
    public GenericDataBuffer(int size) {
        _out = new ByteArrayDataOutputStream(size);
        // The input starts on the output's array, so written bytes are readable without copying.
        _in = new ByteArrayDataInputStream(_out.getBuffer());
        // A new buffer reports its whole size as length, e.g. size 16 gives getLength 16 before
        // any write.
        _in.setDataLength(size);
        setPosition(0);
    }
    
    /**
     * Move the buffer pointer to the begining.  Reading from or writing to
     * the buffer will start with position 0.
     */
    public void rewind() {
    	setPosition(0);
    }
	
    /**
     * @return the length of the data in the buffer
     */
    public int getLength() {
    	return this._in.getCount();
    }
    
    /**
     * Append a DataBuffer to the end of this buffer.
     * @param buffer DataBuffer to be appended
     */
    public void append(GenericDataBuffer buffer) throws IOException {
        // Copies from the other buffer's position to its length; the other buffer's position does
        // not move.
        write(buffer.getBuffer(), buffer.getPosition(), buffer.available());
    }
    
    /**
     * Append a set number of bytes from a DataBuffer 
     * @param buffer DataBuffer to write into this buffer
     * @param len number of bytes to be appended
     */
    public void append(GenericDataBuffer buffer, int len) throws IOException {
    	// len is checked only against the other array's size, so bytes past that buffer's length
    	// may be copied.
    	write(buffer.getBuffer(), buffer.getPosition(), len);
    }
    
    /**
     * @return a reference to the internal data buffer
     */
    public byte[] getBuffer() {
    	// This can be longer than getLength; bytes past the length are spare capacity.
    	return _in.getBuffer();
    }
    
    /**
     * @return a copy of the data in the buffer (thus a 
     * new array is allocated and copied into)
     */
    public byte[] exportBuffer() {
    	int count = _in.getCount();
    	byte[] data = new byte[count];
    	// Reading _out's array matches _in's, since the constructor, every write and setBuffer
    	// leave both on the same array.
    	System.arraycopy(_out.getBuffer(), 0, data, 0, count);
    	return data;
    }
    
    /**
     * Sets the buffer array to the one supplied. 
     * The buffer will be set to the start of the 
     * buffer and the length will be resetup to 
     * be the entire length of the array. 
     *
     * For efficiency purposes the buffer array 
     * passed is not copied, and hence that version 
     * of the array will be modified by this 
     * DataBuffer. 
     * @param buffer byte array that this data buffer 
     * will now use
     */
    public void setBuffer(byte[] buffer) {
    	_out.setBuffer(buffer);
    	_in.setBuffer(buffer);
    	// Set after both arrays change, because the input clamps length to its own array and would
    	// otherwise clamp to the old one.
    	setLength(buffer.length);
    	// Needed because setLength moves the write position to the length.
    	setPosition(0);
    }
        
    /**
     * Set the number of valid bytes in the buffer data.
     * @param len the number of valid bytes in the buffer
     */
    public void setLength(int len) {
    	_in.setDataLength(len);
    	// This also moves the write position to len while the read position stays, so call
    	// setPosition before mixing reads and writes.
    	_out.setDataLength(len);
    }
    
    /**
     * Reset the buffer to contain nothing.
     */
    public void reset() {
    	_in.reset();
    	// Both counts and positions go to zero; the array is kept.
    	_out.reset();
    }
    
    /**
     * Get the current position.  This will be the
     * next position that will be written to when
     * data is added to the buffer.
     * @return the current position
     */
    public int getPosition() {
        return _out.getPosition();
    }

    /**
     * Set the current position.  This will be the
     * next position that will be written to when
     * data is added to the buffer.
     * @param position the position to set
     */
    public void setPosition(int position) {
        _out.setPosition(position);
        _in.setPosition(position);
    }
    
    /**
     * Return the amount of data remaining in the
     * buffer at this time, ie the amount of space
     * left between the current position and the
     * length.
     * @return the amount of data remaining
     */
    public int available() {
    	int available = _in.available();
    	// The position may be set past the length, which makes the input report a negative count.
    	if (available < 0) {
    		return 0;
    	}
    	
        return available;
    }
    
	/* (non-Javadoc)
	 * @see java.io.DataInput#readBoolean()
	 */
	public boolean readBoolean() throws IOException {
		boolean val = _in.readBoolean();
		// Reads move only the input, so its position is copied to the output; without this,
		// getPosition and the next write use the old spot.
		_out.setPosition(_in.getPosition());
		return val;
	}

	/* (non-Javadoc)
	 * @see java.io.DataInput#readByte()
	 */
	public byte readByte() throws IOException {
		byte val = _in.readByte();
		_out.setPosition(_in.getPosition());
		return val;
	}

	/* (non-Javadoc)
	 * @see java.io.DataInput#readChar()
	 */
	public char readChar() throws IOException {
		char val = _in.readChar();
		_out.setPosition(_in.getPosition());
		return val;
	}

	/* (non-Javadoc)
	 * @see java.io.DataInput#readDouble()
	 */
	public double readDouble() throws IOException {
		double val = _in.readDouble();
		_out.setPosition(_in.getPosition());
		return val;
	}

	/* (non-Javadoc)
	 * @see java.io.DataInput#readFloat()
	 */
	public float readFloat() throws IOException {
		float val = _in.readFloat();
		_out.setPosition(_in.getPosition());
		return val;
	}

	/* (non-Javadoc)
	 * @see java.io.DataInput#readFully(byte[])
	 */
	public void readFully(byte[] buff) throws IOException {
		_in.readFully(buff);
		_out.setPosition(_in.getPosition());
	}

	/* (non-Javadoc)
	 * @see java.io.DataInput#readFully(byte[], int, int)
	 */
	public void readFully(byte[] buff, int offset, int len) throws IOException {
		_in.readFully(buff, offset, len);
		_out.setPosition(_in.getPosition());
	}

	/* (non-Javadoc)
	 * @see java.io.DataInput#readInt()
	 */
	public int readInt() throws IOException {
		int val = _in.readInt();
		_out.setPosition(_in.getPosition());
		return val;
	}

	/* (non-Javadoc)
	 * @see java.io.DataInput#readLong()
	 */
	public long readLong() throws IOException {
		long val = _in.readLong();
		_out.setPosition(_in.getPosition());
		return val;
	}

	/* (non-Javadoc)
	 * @see java.io.DataInput#readShort()
	 */
	public short readShort() throws IOException {
		short val = _in.readShort();
		_out.setPosition(_in.getPosition());
		return val;
	}

	/* (non-Javadoc)
	 * @see java.io.DataInput#readUTF()
	 */
	public String readUTF() throws IOException {
		String val = _in.readUTF();
		_out.setPosition(_in.getPosition());
		return val;
	}

	/* (non-Javadoc)
	 * @see java.io.DataInput#readUnsignedByte()
	 */
	public int readUnsignedByte() throws IOException {
		int val = _in.readUnsignedByte();
		_out.setPosition(_in.getPosition());
		return val;
	}

	/* (non-Javadoc)
	 * @see java.io.DataInput#readUnsignedShort()
	 */
	public int readUnsignedShort() throws IOException {
		int val = _in.readUnsignedShort();
		_out.setPosition(_in.getPosition());
		return val;
	}

	/* (non-Javadoc)
	 * @see java.io.DataInput#skipBytes(int)
	 */
	public int skipBytes(int n) throws IOException {
		// Skipping stops at the length, so the returned count may be less than n.
		int val = _in.skipBytes(n);
		_out.setPosition(_in.getPosition());
		return val;
	}

	/**
	 * Runs after every write. Growth may have swapped the output's array, and a write past the
	 * length extends it. A write inside the data keeps the length, e.g. with length 10 and
	 * position 4, writeInt ends at 8 and length stays 10.
	 */
	private void _syncPosotionAfterWrite() {
		byte[] arr = _out.getBuffer();
		int pos = _out.getPosition();
		// Growth only happens when writing past the old array's end, which lies beyond the old
		// length, so the length becomes the position.
		if (arr != _in.getBuffer()) {
			_in.setBuffer(arr);
			_in.setDataLength(pos);
		} else if (pos > _in.getCount()) {
			_in.setDataLength(pos);
		}
		_in.setPosition(pos);
	}
	
	/* (non-Javadoc)
	 * @see java.io.DataOutput#write(int)
	 */
	public void write(int b) throws IOException {
		_out.write(b);
		_syncPosotionAfterWrite();
	}

	/* (non-Javadoc)
	 * @see java.io.DataOutput#write(byte[])
	 */
	public void write(byte[] b) throws IOException {
		_out.write(b);
		_syncPosotionAfterWrite();
	}

	/* (non-Javadoc)
	 * @see java.io.DataOutput#write(byte[], int, int)
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		_out.write(b, off, len);
		_syncPosotionAfterWrite();
	}

	/* (non-Javadoc)
	 * @see java.io.DataOutput#writeBoolean(boolean)
	 */
	public void writeBoolean(boolean v) throws IOException {
		_out.writeBoolean(v);
		_syncPosotionAfterWrite();
	}

	/* (non-Javadoc)
	 * @see java.io.DataOutput#writeByte(int)
	 */
	public void writeByte(int v) throws IOException {
		_out.writeByte(v);
		_syncPosotionAfterWrite();
	}

	/* (non-Javadoc)
	 * @see java.io.DataOutput#writeBytes(java.lang.String)
	 */
	public void writeBytes(String s) throws IOException {
		// Each character is written as its low byte, so one character always takes one byte.
		for (int i = 0; i < s.length(); i++) {
			_out.write(s.charAt(i));
		}
		_syncPosotionAfterWrite();
	}

	/* (non-Javadoc)
	 * @see java.io.DataOutput#writeChar(int)
	 */
	public void writeChar(int v) throws IOException {
		_out.writeChar(v);
		_syncPosotionAfterWrite();
	}

	/* (non-Javadoc)
	 * @see java.io.DataOutput#writeChars(java.lang.String)
	 */
	public void writeChars(String s) throws IOException {
		_out.writeChars(s);
		_syncPosotionAfterWrite();
	}

	/* (non-Javadoc)
	 * @see java.io.DataOutput#writeDouble(double)
	 */
	public void writeDouble(double v) throws IOException {
		_out.writeDouble(v);
		_syncPosotionAfterWrite();
	}

	/* (non-Javadoc)
	 * @see java.io.DataOutput#writeFloat(float)
	 */
	public void writeFloat(float v) throws IOException {
		_out.writeFloat(v);
		_syncPosotionAfterWrite();
	}

	/* (non-Javadoc)
	 * @see java.io.DataOutput#writeInt(int)
	 */
	public void writeInt(int v) throws IOException {
		_out.writeInt(v);
		_syncPosotionAfterWrite();
	}

	/* (non-Javadoc)
	 * @see java.io.DataOutput#writeLong(long)
	 */
	public void writeLong(long v) throws IOException {
		_out.writeLong(v);
		_syncPosotionAfterWrite();
	}

	/* (non-Javadoc)
	 * @see java.io.DataOutput#writeShort(int)
	 */
	public void writeShort(int v) throws IOException {
		_out.writeShort(v);
		_syncPosotionAfterWrite();
	}

	/* (non-Javadoc)
	 * @see java.io.DataOutput#writeUTF(java.lang.String)
	 */
	public void writeUTF(String str) throws IOException {
		_out.writeUTF(str);
		_syncPosotionAfterWrite();
	}

}
