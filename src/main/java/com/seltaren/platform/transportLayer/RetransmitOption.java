/*
 * Holds three retransmit settings, defaulting to 256, 128 and 10, and writes them as three shorts,
 * six bytes in all, in field order.
 */
package com.seltaren.platform.transportLayer;

import java.io.DataOutput;

/**
 * <p>Option Format:
 * <p>sendwindow (short) ackwindow (short) maxretrans (short)
 */
public class RetransmitOption
{
  public RetransmitOption()
  {
  }

  public RetransmitOption(int sendWin, int ackWin, int maxRetrans)
  {
    sendWindow    = sendWin;
    ackWindow     = ackWin;
    maxRetransmit = maxRetrans;
  }

  public void serialize(DataOutput buf) throws Exception
  {
    // DataOutput.writeShort keeps only the low 16 bits, so values above 65535 wrap.
    buf.writeShort(sendWindow);
    buf.writeShort(ackWindow);
    buf.writeShort(maxRetransmit);
  }

  public String toString()
  {
    return "Send: " + sendWindow + " ack: " + ackWindow +
      " retransmit: " + maxRetransmit;
  }

  public int sendWindow    = 256;
  public int ackWindow     = 128;
  public int maxRetransmit = 10;
}
