package com.seltaren.platform.routingLayer;

import com.seltaren.platform.transportLayer.ChannelUUId;

/**
 * MCastPeer.carry() refuses a channel it already carries and lets non-router peers pull.
 */
public interface IMCastPeer {
  /**
   * @return the peer ID
   */
  int getId();

  int getAnchor();
  
  boolean isRouter();

  /**
   * @param aChuuID A IMCastChannel id
   * @return the ICarryState if exists or null
   */
  ICarryState getCarryState(ChannelUUId aChuuID);

  /**
   * @param aChannel
   * @return A carry peer
   */
  ICarryState carry(IMCastChannel aChannel);
}
