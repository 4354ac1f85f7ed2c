/*
 * Packet on the channel side: stream ID, packet ID, a kind that maps to and from DataPacket.flags,
 * and a payload buffer that is shared with the DataPacket by reference in both directions.
 */
package unnamed;

import com.seltaren.foundation.utils.DataBuffer;

import java.io.IOException;

public class Packet {
	
	private int streamId;
	private int packetId;
	
	/**
	 * Becomes DataPacket.flags in toPacket; createPacket's packets use 0, and packets from
	 * getPacket2 carry 256.
	 */
	public int kind;
	
	public DataBuffer data;
	
	/**
	 * A null packet gives null.
	 */
	public static Packet fromPacket(DataPacket packet) throws IOException {
		Packet result;
		if (packet == null) {
			result = null;
		} else {
			packet.payload.a();
			result = new Packet(packet.streamId(), packet.packetId(), packet.payload, packet.flags);
		}
		return result;
	}

	public Packet(int streamId, int pktId, DataBuffer data, int kind) {
		this.streamId = streamId;
		this.packetId = pktId;
		this.kind = kind;
		this.data = data;
	}
	
	public Packet(int streamId, int pktId, DataBuffer data) {
		this(streamId, pktId, data, 0);
	}
		
	public int getPacketId() {
		return packetId;
	}

	public DataPacket toPacket() {
		DataPacket packet = new DataPacket(packetId, streamId);
		packet.flags = kind;
		packet.payload = data;
		return packet;
	}

	@Override
	public String toString() {
		return "MPacket: " + streamId + "," + packetId;
	}

}
