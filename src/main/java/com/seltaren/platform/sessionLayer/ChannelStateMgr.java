/*
 * Decodes advertised-channel elements from the receive channel with the current protocol version
 * and, when a listener is set and the type is supported, reports each channel's id and properties.
 */
package com.seltaren.platform.sessionLayer;

import com.seltaren.platform.routingLayer.DeliveryProperties;

import java.io.DataInput;

public class ChannelStateMgr extends BaseStateMgr
{
  ////////////////////////////////////////////////////////////////////////
  // constructors

  /**
   * Constructor with a receive channel only.
   */
  public ChannelStateMgr()
  {
    super( 925);
  }

  ////////////////////////////////////////////////////////////////////////
  // protected methods

  protected void _handleElement( int eltId, DataInput input)
  {
    // A decode failure throws here, and _handlePacketData logs the remaining bytes and rethrows.
    ChannelElement ce = ChannelElement.create( _protocolVersion, input);
    // type 255 marks an invalid channel
    if ( _listener != null &&
      ce.getProperties().getType() != DeliveryProperties.eUnsupported) {
        _listener.handleAdvertisedChannel( ce.getChuu(), ce.getProperties());
    }
  }

}
