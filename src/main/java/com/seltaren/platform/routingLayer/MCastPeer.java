/*
 * Multicast peer holding its id, anchor id, router flag and one carry state per channel. Carrying
 * a channel asks the channel for the carry state, lets non-router peers pull, and stores it under
 * the channel id.
 */
package com.seltaren.platform.routingLayer;

import com.seltaren.foundation.colException.COLException;
import com.seltaren.platform.transportLayer.ChannelUUId;
import com.seltaren.platform.transportLayer.ChuuMap;

public class MCastPeer implements IMCastPeer {

  /**
   * Maps channel id to the ICarryState this peer got from that channel.
   */
  private ChuuMap _channels = new ChuuMap();
  private final int _id;
  private final int _anchor;
  private final boolean _isRouter;

  /**
   *
   * @param aId  A peer id
   * @param anAnchor  An anchor id
   * @param isRouter Prefered router state
   */
  public MCastPeer(int aId, int anAnchor, boolean isRouter) {
    _id = aId;
    _anchor = anAnchor;
    _isRouter = isRouter;
  }
  
  public int getId() {
    return _id;
  }

  public int getAnchor() {
    return _anchor;
  }

  public boolean isRouter() {
    return _isRouter;
  }
  
  public ICarryState getCarryState(ChannelUUId aChuuID) {
    return (ICarryState)_channels.getItem(aChuuID);
   }

   public ICarryState carry(IMCastChannel aChannel) {
     ChannelUUId chuuid = aChannel.getId();
     // A peer may carry a given channel only once.
     if (getCarryState(chuuid) != null) {
      throw new COLException(this, "Channel already carried");
    }
     // The channel creates the carry on its first call for this peer id, subscribing it to the
     // channel's streams.
     ICarryState carry = aChannel.carry(this);
     // non-router peers are allowed to pull
     if (! _isRouter) carry.allowPull(true);
     // Stored only after allowPull, so a stored carry already has its pull setting.
     _channels.put(chuuid, carry);
     return carry;
  }
}
