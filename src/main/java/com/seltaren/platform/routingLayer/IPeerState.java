package com.seltaren.platform.routingLayer;

import java.util.Vector;

/**
 * One peer state is created per stream and peer by MCastChannel.carryStream() and attached to the
 * stream buffer.
 */
public interface IPeerState
{
  /**
   * @param messages Vector filled with the messages ready for the peer.
   */
  public void pull(Vector messages);

  public void handleEpoch(Epoch epoch);

  public void push(EpochMessage message);

  public void handlePacket(EpochPacket packet);
  
  /**
   * @param listener
   */
  public void setListener(IEpochMessageListener listener);
  
  public int getId();

}
