package com.seltaren.platform.transportLayer;

import com.seltaren.foundation.utils.DataBuffer;

/**
* This structure contains a data packet.  The payload is a DataBuffer pointer,
* the header is a reserved DataBuffer.  Layers should add protocol headers to
* the header buffer.
*
*/
public class Packet
{
  /**
   * Maximum header length for a single packet.
   */
  public static final int maxHeaderLen = 18;

  public DataBuffer header;
  public DataBuffer payload;

  public Packet(DataBuffer data)
  {
    this.header = new DataBuffer(maxHeaderLen);
    this.payload = data;
    // Starts at the end of the 18 reserved bytes, leaving room for layers to place their headers
    // before it.
    this.header.setPosition(maxHeaderLen);
  }
}
