package com.seltaren.platform.routingLayer;

import com.seltaren.foundation.utils.DataBuffer;

/**
 * Wraps packets with an unrecognized type byte. Ids are zero and the rest of the buffer is not
 * parsed.
 */
public class EpochReserved
  extends EpochMessage
{
  private DataBuffer stream;
  
  public EpochReserved(int type, DataBuffer stream)
  {
    super(type, 0, 0);
    this.stream = stream;
  }

  /*
   * Gives access to the underlying buffer, positioned after the type byte.
   */
  public DataBuffer getBuffer()
  {
    return stream;
  }
  
  @Override
  public String toString()
  {
    return "EpochReserved(" + getType() + ")";
  }

}
