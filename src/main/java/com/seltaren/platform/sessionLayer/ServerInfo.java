package com.seltaren.platform.sessionLayer;

import com.seltaren.foundation.utils.IntKeyedHashtable;
import com.seltaren.foundation.utils.ServerDef;
import com.seltaren.platform.routingLayer.IMCastPeer;
import com.seltaren.platform.transportLayer.ChannelUUId;
import com.seltaren.platform.transportLayer.ITransportStack;

// Per session server entry.
//
class ServerInfo
{
  /**
   * EPSession.setServers sets only server. The other fields start null, but anchorlessPCA.
   */
  public ChannelUUId channel = null;
  // Server info
  public ServerDef server = null;
  public byte[] peerCookie = null;
  public IMCastPeer networkPeer = null;
  public ITransportStack transportStack = null;
  public IntKeyedHashtable anchorlessPCA = new IntKeyedHashtable();
}
