package com.seltaren.platform.routingLayer;

import com.seltaren.foundation.utils.IntegerSet;
import com.seltaren.platform.transportLayer.ChannelUUId;

import java.util.Vector;

/**
 * User-side access to multicast channels. Packet and epoch ids are drawn per channel through
 * nextPacketId() and nextEpochId(). A packet is found by channel, source peer and id. getPackets()
 * asks one source for the ids missing locally.
 */
public interface IUserPeer {

  /*
   *  sends an epoch to all peers in the channel
   */
  void sendEpoch(Epoch anEpoch, ChannelUUId aCuId);

  /**
   * sends a packet to all peers in the channel
   * @param aPacket - packet to be broadcasted
   * @param aCuId - the identifier of the channel through which the packet is to be broadcasted
   */
  void sendPacket(EpochPacket aPacket, ChannelUUId aCuId);

  /**
   * gets a packet
   * @param aCuId - the identified of the channel to which the packet belongs
   * @param aSource - the peer who originally sourced the packet
   * @param aPacketId - the ID of the packet
   * @return the requested packet
   */
  EpochPacket getPacket(ChannelUUId aCuId, int aSource, int aPacketId);

  /**
   * Gets the next available packet id
   * @param aCuId - the identifier of the channel to which the packet belongs
   * @return the packet ID
   */
  int nextPacketId(ChannelUUId aCuId);

  /**
   * Gets the next available epoch id
   * @param aCuId - the identifier of the channel to which the epoch belongs
   * @return the epoch ID
   */
  int nextEpochId(ChannelUUId aCuId);

  /*
   * Opens a channel
   */
  void createChannel(ChannelUUId aCuId, DeliveryProperties aPros);

  /**
   * gets a collection of packets
   * @param aCuId - the identifier of the channel to which the packets belongs
   * @param from - the origin of the packet
   * @param missing - the namespace of packet IDs that are not available locally
   * @return a vector of packets
   */
  Vector getPackets(ChannelUUId aCuId, int from, IntegerSet missing);

  /**
   * Sets listener for Raw Epoch Packet
   * @param aCuId - channel unique id
   * @param aListener - listener to be set
   */
  void setListener(ChannelUUId aCuId, IRawEpochListener aListener);
}
