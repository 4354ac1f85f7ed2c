/*
 * Protects outgoing packets and checks incoming ones using the per-slot Channel objects from a
 * ChannelRegistry. onChannelEvent runs the Channel's sendData when isClosed() is true, putting a
 * 4-byte seed in front, and appends a 4-byte ICV when isConnected() is true. onRequest skips that
 * seed, runs receiveData and checks the ICV. For epoch headers, onMessage packs a slot ID and an
 * ICV into packedChannelIcv, and canHandle recomputes and compares it.
 */
package unnamed;

import com.seltaren.foundation.utils.DataBuffer;

import java.io.DataOutput;

public class PacketProtector implements ChannelListener {
	
	/**
	 * Drawn once in the constructor and reused for every packet, so the nonce differs between
	 * packets only through the stream and packet IDs.
	 */
	private byte[] seed;
	
	private ChannelRegistry channels;
	
	public PacketProtector(ChannelRegistry channels) {
		this.seed = (new SecureRandomImpl()).generateSeed(4);
		this.channels = channels;
	}

	@Override
	public boolean canHandle(ChannelId channelId, Epoch2 epoch2) {
		// Example: a packed value of 0x0300001234000000 unpacks to slot 3 and ICV 0x1234, and the
		// ICV is recomputed with slot 3's Channel; a Channel without a MAC recomputes 0.
		int chid= EpochPacking.unpackChannel(epoch2.packedChannelIcv);
		int epochIcv = EpochPacking.unpackEpoch(epoch2.packedChannelIcv);
		int mac = computeEpochIcv(channels.getChannel(chid), channelId, epoch2);
		return (mac == epochIcv);
	}

	@Override
	public void onMessage(ChannelId channelId, Epoch2 epoch2) {
		// With slot ID 0 the epoch is left untouched.
		ChannelSlots binding = channels.getChannelSlots(channelId.id);
		if (binding.firstId == 0) {
			return;
		}
		int mac = computeEpochIcv(binding.first, channelId, epoch2);
		epoch2.packedChannelIcv = EpochPacking.packEpoch(binding.firstId, mac);
	}

	@Override
	public void onChannelEvent(int channelId, DataPacket packet, int eventType) {
		ChannelSlots binding = channels.getChannelSlots(channelId);
		Channel channel = binding.second;
		if (channel == null) {
			throw new CryptoException(this, "Missing packet crypto for channel " + channelId);
		}
		
		int channelNumber;
		DataBuffer input = packet.payload;
		DataBuffer output = new DataBuffer();
		try {
			// Output layout, which onRequest parses back: the channel number when eventType is 1,
			// the seed when isClosed(), the processed payload, then the ICV when isConnected().
			channelNumber = 0;
			// In mode 1 a leading int is copied through unprotected
			if (eventType == 1) {
				channelNumber = input.readInt();
				output.writeInt(channelNumber);
			}
			int size = input.g();
			int encryptionMode = channel.getId();
			DataBuffer nonce = null;
			if (channel.isClosed()) {
				output.write(seed);
			}
			
			int dataPosition = output.f();
			if (channel.isClosed()) {
				nonce = buildNonceBuffer(packet.streamId(), packet.packetId(), seed, 0, encryptionMode);
				channel.sendData(nonce, output, input, input.g());
			} else {
				output.a(input);
			}
			input.b(input.b());
			
			if (channel.isConnected()) {
				// The MAC covers a header, then the nonce, then output from dataPosition. The
				// header holds the channel number, written for any eventType but -1 and 0 unless
				// eventType is 1, then the slot ID, stream ID, packet ID and size; onRequest
				// builds the same header.
				DataBuffer header = new DataBuffer();
				if (eventType != -1) {
					header.writeInt(channelNumber);
				}
				header.writeByte(binding.secondId);
				header.writeInt(packet.streamId());
				header.writeInt(packet.packetId());
				header.writeInt(size);
				
				header.b(0);
				if (nonce != null) {
					nonce.b(0);
				}
				output.b(dataPosition);
				byte[] mac = channel.encodeBuffers(new DataBuffer[] {header, nonce, output});
				output.b(output.b());
				output.writeInt(computeIcv(mac));
			}
		} catch (Exception e) {
			throw new CryptoException(this, "Cannot protect packet", e);
		}
		output.b(0);
		packet.payload = output;
		// flags carries the slot ID, so onRequest looks its Channel up by it and writes the same
		// byte into its MAC header.
		packet.flags = binding.secondId;
	}
	
	/**
	 * MAC input is the channel ID, the epoch number and each working-set ID from toArray(true); a
	 * null Channel throws, and one without a MAC gives 0, which onMessage then packs.
	 */
	private int computeEpochIcv(Channel channel, ChannelId channelId, Epoch2 epoch2) {
		int mac = 0;
		if (channel == null) {
			throw new CryptoException(this, "Missing epoch crypto for channel " + channelId);
		}
		if (!channel.isConnected()) {
			return mac;
		}
		
		DataBuffer data = new DataBuffer();
		try {
			channelId.write((DataOutput) data);
			data.writeInt(epoch2.epochNumber());
			if (epoch2.workingSet != null && !epoch2.workingSet.isEmpty()) {
				int[] packets = epoch2.workingSet.toArray(true);
				for (int i = 0; i < packets.length; ++i) {
					data.writeInt(packets[i]);
				}
			}
			data.a();
			
			byte[] buf = channel.encodeBuffers(new DataBuffer[] {data});
			mac = computeIcv(buf);
		} catch (Exception e) {
			throw new CryptoException(this, "Cannot compute epoch icv", e);
		}
		
		return mac;
	}
	
	/** Folds the MAC bytes into one int by XOR over 4-byte words. */
	public static int computeIcv(byte[] data) throws Exception {
		int mac = 0;
		if (data == null || data.length == 0) {
			return mac;
		}
		
		if (data.length % 4 != 0) {
			throw new Exception("Invalid ICV size");
		}
		
		// Example: bytes 01 02 03 04 10 20 30 40 fold to 11 22 33 44, giving 0x11223344; null or
		// empty input gives 0, and a length not divisible by 4 throws.
		int i = 0;
		int words = data.length / 4;
		int b0 = 0;
		int b1 = 0;
		int b2 = 0;
		int b3 = 0;
		while (words != 0) {
			b0 ^= data[i++];
			b1 ^= data[i++];
			b2 ^= data[i++];
			b3 ^= data[i++];
			--words;
		}
		mac = (b0 << 24) | ((b1 & 0xFF) << 16) | ((b2 & 0xFF) << 8) | (b3 & 0xFF);
		return mac;
	}
	
	public static DataBuffer buildNonceBuffer(int channelId, int packetId, byte[] seed, int offset, int mode) throws Exception {
		DataBuffer buf = new DataBuffer(mode);
		buf.writeInt(channelId);
		buf.writeInt(packetId);
		buf.write(seed, offset, 4);
		buf.b(0);
		return buf;
	}

	@Override
	public void onRequest(DataPacket packet, int eventType) {
		int channelNumber;
		Channel channel = channels.getChannel(packet.flags);
		if (channel == null) {
			throw new CryptoException(this, "crypto[" + packet.flags + "] not found");
		}
		DataBuffer input = packet.payload;
		DataBuffer output = new DataBuffer();
		try {
			channelNumber = 0;
			if (eventType == 1) {
				channelNumber = input.readInt();
				output.writeInt(channelNumber);
			}
			int pos = input.f();
			int end = input.b();
			// pos skips the sender's 4-byte seed and end drops the 4-byte ICV; for example, pos 0
			// and end 30 with both on give size 26 - 4 = 22, and a negative size throws.
			if (channel.isClosed()) {
				pos += 4;
			}
			if (channel.isConnected()) {
				end -= 4;
			}
			int size = end - pos;
			if (size < 0) {
				throw new CryptoException(this, "packet data length is 0");
			}
			int encryptionMode = channel.getId();
			DataBuffer nonce = null;
			if (channel.isClosed()) {
				nonce = buildNonceBuffer(packet.streamId(), packet.packetId(), input.c(), input.f(), encryptionMode);
				input.b(pos);
				channel.receiveData(nonce, output, input, size);
			} else {
				output.write(input.c(), pos, size);
			}
			
			if (channel.isConnected()) {
				DataBuffer header = new DataBuffer();
				if (eventType != -1) {
					header.writeInt(channelNumber);
				}
				header.writeByte(packet.flags);
				header.writeInt(packet.streamId());
				header.writeInt(packet.packetId());
				header.writeInt(size);
				
				// Take the trailing ICV off while the MAC is computed, then put it back
				input.b(end);
				int mac = input.readInt();
				input.a(end);
				
				header.b(0);
				if (nonce != null) {
					nonce.b(0);
				}
				input.b(pos);
				byte[] buf2 = channel.encodeBuffers(new DataBuffer[] {header, nonce, input});
				input.b(end);
				input.writeInt(mac);
				if (PacketProtector.computeIcv(buf2) != mac) {
					throw new CryptoException(this, "processPacket(): ICV mismatch");
				}
			}
		} catch (Exception e) {
			throw new CryptoException(this, "Cannot process packet", e);
		}
		output.b(0);
		packet.payload = output;
	}

}
