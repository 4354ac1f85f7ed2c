package com.pelvaro.foundation;

import java.nio.ByteBuffer;

/**
 * Puts the common message header in front of message data; {@link CommonMessageHeaderParser}
 * reads it back.
 */
public class CommonMessageHeaderComposer
{
	static final short MAGIC = (short)0xC0E5;
	static final int HEADER_LENGTH = 8;

	private final short _version;

	public CommonMessageHeaderComposer(short version)
	{
		_version = version;
	}

	public byte[] compose(byte[] data)
	{
		return ByteBuffer.allocate(HEADER_LENGTH + data.length)
			.putShort(MAGIC)
			.putShort(_version)
			.putInt(data.length)
			.put(data)
			.array();
	}
}
