/*
 * Picks anchor-change messages out of a channel: each reserved message of that type is decoded as
 * a ReanchorMessage, and its anchor and channel are passed to the session listener.
 */
package com.seltaren.platform.sessionLayer;

import com.seltaren.foundation.colException.COLException;
import com.seltaren.platform.routingLayer.EpochMessage;
import com.seltaren.platform.routingLayer.EpochReserved;
import com.seltaren.platform.routingLayer.IChannelAdaptorFilter;

import java.io.IOException;

public class AnchorTrackingAdaptor implements IChannelAdaptorFilter {
  
  public AnchorTrackingAdaptor(ISessionListener ses) {
    _session = ses;
  }
  
  // message type 100 carries a re-anchor notification
  public boolean isSupportedMessage(EpochMessage msg) {
    return msg.getType() == EpochMessage.eAnchorChange;
  }
  
  public void processMessage(EpochMessage msg) {
    // Messages of the right type that are not EpochReserved are ignored; a decode error throws
    // before the listener is called.
    if ((msg instanceof EpochReserved)
      && ((msg.getType() == EpochMessage.eAnchorChange))) {
      ReanchorMessage reanchor = new ReanchorMessage();
      try {
        reanchor.deserialize(((EpochReserved)msg).getBuffer());
      } catch ( IOException e ) {
        throw new COLException( this, "processMessage()", e );
      }
      _session.handleAnchorChange(reanchor.anchor, reanchor.channel);
    }
  }
  
  private ISessionListener _session;
}
