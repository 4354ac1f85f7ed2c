package com.seltaren.platform.MCAPI;

import com.seltaren.foundation.utils.DataBuffer;
import com.seltaren.foundation.utils.IntegerSet;

import java.util.Vector;

/**
 * The IMChannel interface is used by an application to manage an MChannel.
 * 
 * <p>This Interface is intended for MChannel implementations.
 */
public interface IMChannel {

/**
 * Get the anchor number.
 * 
 * @return Channel's anchor number.
 */
public int getAnchor();

/**
 * Get the channel number.
 * 
 * @return Channel's number.
 */
public int getNumber();

/**
 * Subscribe to channel events.
 * 
 * @param listener Channel listener.
 */
public void subscribe(IChannelListener listener);

/**
 * Stop receiving channel events.
 */
public void unsubscribe();

/**
 * Get corresponding packet.
 * 
 * @return Corresponding packet.
 */
public MPacket getPacket(int streamId, int id);

/**
 * Get packets.
 * 
 * @param streamId Stream ID.
 * @param ids Packet IDs.
 * 
 * @return Vector of corresponding packets.
 * 
 */
public Vector getPackets(int streamId, IntegerSet ids);

/**
 * Generate a packet ID.
 * 
 * @return Packet ID.
 * 
 */
public int createPacketId();

/**
 * Create an empty epoch.
 * 
 * @return Empty epoch.
 */
public MEpoch createEpoch();

/**
 * Create a packet on the channel.
 * 
 * @param stream Epoch whose working set receives the packet ID.
 * @param data Packet data (header and payload).
 * 
 * @return Corresponding packet.
 */
public MPacket createPacket(MEpoch stream, DataBuffer data);

/**
 * Send a new packet.
 * 
 * @param packet Packet to send.
 * 
 * @return 'true' if send succeeded.
 */
public boolean sendPacket(MPacket packet);

/**
 * Send a new epoch.
 * 
 * @param epoch Epoch to send.
 * 
 * @return 'true' if send succeeded.
 */
public boolean sendEpoch(MEpoch epoch);

/**
 * Send an atomic epoch (received as a unit; all or nothing).
 * 
 * @param packets Epoch packets (contents of the working set).
 * @return 'true' if send succeeded.
 */
public boolean sendEpochAtomic(Vector packets);

};
