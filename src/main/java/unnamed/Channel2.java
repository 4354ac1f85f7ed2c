package unnamed;

import com.seltaren.foundation.utils.DataBuffer;

import java.util.Vector;

/**
 * One delivery stream for packets.
 */
public interface Channel2 {
	
	/**
	 * ChannelImpl returns null for an unknown stream or packet, or for a payload it cannot
	 * convert.
	 */
	public Packet getPacket2(int streamId, int packetId);

	/** Creates a new Packet.
	 * 
	 * This, in order to be delivered,
	 * will require you to call {Channel::sendEpoch}
	 * and then {Channel::sendPacket}.
	 * 
	 * \param epoch The epoch header; the new packet ID is added to it.
	 * \param data The user data being sent.
	 * \return The packet to be sent, or null if no packet ID is available.
	 */
	public Packet createPacket(Epoch epoch, DataBuffer data);
	
	/// The ChannelListener will not be notified anymore.
	public void clearListener();

	/** Sets the ChannelListener, to receive packets, Epochs, etc.
	 */
	public void setListener(ChannelListener2 listener);

	// This sends a vector of Packets.
	public boolean sendPackets(Vector data);

	/// Sends an epoch header for the packets it lists.
	public boolean sendEpoch(Epoch header);

	/** Sends one packet.
	 *
	 * It needs a call to {Channel::sendEpoch}
	 * where the epoch refers to the packet, too.
	 */
	public boolean sendPacket(Packet packet);

	/// ID of the channel.
	public int getChannelId();

	/// The channel type.
	public int getChannelType();

	/// A new epoch header for this channel's stream.
	public Epoch newEpoch();

}
