/*
 * Encodes and decodes shared-object packets. The layout is four parts in order: an int slot id, an
 * int uncompressed length, an int compressed length, then the compressed XML bytes. The object
 * name and a timestamp travel as reserved members inside the XML. Both sides strip those members,
 * so callers see only their own members.
 */
package unnamed;

import com.seltaren.foundation.utils.DataBuffer;

import java.io.IOException;

public class SharedObjectPacket
	{
	private static String NAME_KEY = "_name";
	private static String TIMESTAMP_KEY = "_timestamp";
	
	public String name;
	public XmlStruct container;
	
	public SharedObjectPacket (Packet pkt, CompressorFactory compressorFactory, BuilderFactory documentBuilderFactory) throws IOException
		{
		if (pkt != null)
			{
			DataBuffer	pktData = pkt.data;
			// The slot id and uncompressed length are read only to move past them.
			pktData.readInt(); // slot id
			
			pktData.readInt(); // uncompressed length
			
			int		compressedLen = pktData.readInt();
			// Rejects a negative length, or one longer than the bytes left, before allocating the
			// array.
			if (compressedLen < 0 || compressedLen > pktData.remaining())
				{
				throw new IOException("Invalid compressed length: " + compressedLen);
				}
			byte[]		buf = new byte[compressedLen];
			pktData.readFully(buf, 0, compressedLen);
			
			Compressor compressor = compressorFactory.createCompressor();
			byte[] decompressed = compressor.decompress(buf);
			
			container = new XmlStruct(documentBuilderFactory);
			container.parseXml(decompressed);
			
			// Both reserved members are removed after the name is read, leaving only the sender's
			// members.
			name = container.getString(SharedObjectPacket.NAME_KEY);
			container.removeMember(SharedObjectPacket.NAME_KEY);
			container.removeMember(SharedObjectPacket.TIMESTAMP_KEY);
			}
		}
	
	/**
	 * Rejects a container that already uses a reserved name. It then adds the name and timestamp
	 * only for serialising and removes them again before returning normally.
	 */
	public static DataBuffer buildPayload (String name, int slotId, long timestamp, XmlStruct container, CompressorFactory compressorFactory) throws IOException
		{
		DataBuffer payload = new DataBuffer();
		payload.writeInt(slotId);
		
		if (container.hasMember(SharedObjectPacket.NAME_KEY))
			{
			throw new IllegalArgumentException("MSharedObject::getPacketData" + SharedObjectPacket.NAME_KEY + " is a 'reserved' member name");
			}
		if (container.hasMember(SharedObjectPacket.TIMESTAMP_KEY))
			{
			throw new IllegalArgumentException("MSharedObject::getPacketData" + SharedObjectPacket.TIMESTAMP_KEY + " is a 'reserved' member name");
			}
		
		container.setString(SharedObjectPacket.NAME_KEY, name);
		container.setLong(SharedObjectPacket.TIMESTAMP_KEY, timestamp);
		
		Compressor compressor = compressorFactory.createCompressor();
			
		byte[] toCompress = container.toBytes();
		// Removed straight after serialising, so the caller's container ends as it started.
		container.removeMember(SharedObjectPacket.NAME_KEY);
		container.removeMember(SharedObjectPacket.TIMESTAMP_KEY);
		
		// uncompressed length
		payload.writeInt(toCompress.length);
		// compress the data.
		toCompress = compressor.compress(toCompress);
		payload.writeInt(toCompress.length);
		payload.write(toCompress);
		// Rewinds so the buffer is read from its first int.
		payload.setPosition(0);
		return payload;
		}
	}
