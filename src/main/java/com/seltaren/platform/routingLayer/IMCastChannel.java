package com.seltaren.platform.routingLayer;

import com.seltaren.platform.transportLayer.ChannelUUId;

/**
 * carry() returns the existing state for a known peer id, and addStream() ignores a repeated id.
 * carryStream() needs both the stream and the peer registered.
 */
public interface IMCastChannel {

  /**
   * @return Channel Id
   */
  ChannelUUId getId();

  /**
   * Creates a carry state for a peer.
   * @param aPeer A multicast peer
   * @return Carry state
   */
  ICarryState carry(IMCastPeer aPeer);

  /**
   * Adds stream
   * @param aStream A stream id
   */
  void addStream(int aStream);

  /**
   * Creates a peer state for a peer and stream
   * @param aStreamId A stream id
   * @param aPeerId A peer  id
   * @param aLabel  A label
   * @return peer state
   */
  IPeerState carryStream(int aStreamId, int aPeerId, String aLabel);

  /**
   * @return channel properties
   */
  DeliveryProperties getProperties();
}
