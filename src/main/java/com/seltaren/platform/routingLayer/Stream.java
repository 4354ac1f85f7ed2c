package com.seltaren.platform.routingLayer;

import com.seltaren.foundation.utils.IntKeyedHashtable;
import com.seltaren.foundation.utils.IntegerSet;

/**
 * Per channel and stream state in UserPeer: pushed is the last epoch sent and pending the
 * last received.
 */
class Stream
{
  public Epoch pushed;
  public Epoch pending;
  public IntKeyedHashtable completePackets = new IntKeyedHashtable();
  public IntegerSet packetsWanted = new IntegerSet();
  public IntegerSet packetsReceived = new IntegerSet();
}
