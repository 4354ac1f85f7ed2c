package com.pelvaro.foundation;

import java.nio.ByteBuffer;

/**
 * Reads the common message header written by {@link CommonMessageHeaderComposer}: the magic
 * bytes, a version (16 bits), the data length (32 bits), then the data.
 */
public class CommonMessageHeaderParser
{
	private short _version;
	private byte[] _data;

	/**
	 * @throws IllegalArgumentException when the message has no valid header.
	 */
	public void parse(byte[] message)
	{
		ByteBuffer buffer = ByteBuffer.wrap(message);
		if (buffer.remaining() < CommonMessageHeaderComposer.HEADER_LENGTH
			|| buffer.getShort() != CommonMessageHeaderComposer.MAGIC)
		{
			throw new IllegalArgumentException("Not a common message.");
		}
		short version = buffer.getShort();
		int length = buffer.getInt();
		if (length < 0 || length != buffer.remaining())
		{
			throw new IllegalArgumentException("Common message length " + length + " does not match.");
		}
		_data = new byte[length];
		buffer.get(_data);
		_version = version;
	}

	public short getMessageVersion()
	{
		return _version;
	}

	public byte[] getMessageData()
	{
		return _data;
	}
}
