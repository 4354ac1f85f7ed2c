package com.seltaren.platform.routingLayer;

public interface IRawEpochListener
{
  /**
   * UserPeer calls this once no wanted ids remain; exceptions thrown here are logged and swallowed.
   */
  public void handleEpoch(Epoch epoch);

}
