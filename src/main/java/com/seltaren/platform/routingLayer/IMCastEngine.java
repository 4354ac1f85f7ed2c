package com.seltaren.platform.routingLayer;

import com.seltaren.platform.transportLayer.ChannelUUId;

/**
 * MCastEngine issues ids starting at 1 and links every peer to every channel as each is added.
 */
public interface IMCastEngine {
  /**
   * @return next available peer ID
   */
  int createPeerId();

  /**
   * @param aPeer A peer
   */
  void addPeer(IMCastPeer aPeer);

  /**
   * Adds a channel or throws COL exception if already exists
   * @param aChannel
   */
  void addChannel(IMCastChannel aChannel);

  /**
   * Looks for a channel
   * @param aChannelId A channel id
   * @return Channel or null
   */
  IMCastChannel getChannel(ChannelUUId aChannelId);
}
