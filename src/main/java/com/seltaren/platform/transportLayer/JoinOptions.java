/*
 * Builds the optional part of a join request: serialize writes a version byte, a session option
 * and, when a retransmit option is set, a transport option into a DataBuffer. Each option and
 * sub-option body is bracketed by a start/finish pair on one shared length writer, and these pairs
 * nest, so every start must be matched by a finish in the same order. Auto-subscribe options
 * accumulate in a list that is written in insertion order.
 */
package com.seltaren.platform.transportLayer;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.foundation.utils.DataBuffer;
import com.seltaren.foundation.utils.FieldLengthWriter;

import java.util.Vector;

/**
 * Encodes the optional part of the join request.
 *
 *
 */
public class JoinOptions
{
  public final static int OPTIONS_VERSION = 1;

  // option types
  public static final int eSession = 0;
  public static final int eTransport = 1;

  // session sub-options
  public static final int eAuto = 0;
  public static final int eCompatibility = 1;

  // session sub-option types
  public static final int eNative = 0;
  public static final int eFlash = 1;
  public static final int eJava = 2;

  // transport sub-options
  public static final int eRetransmit = 0;

  private Vector _autoOptions = new Vector();
  public RetransmitOption retransmitOption = null;
  public int type = eJava;
  public int platformUse = 0;

  private FieldLengthWriter _lengthWriter = new FieldLengthWriter(true, false);

  public void addAutoSubscribeOption(AutoSubscribeOptions a)
  {
    // The option is added even when the policy differs; only a warning is logged, and no duplicate
    // check is made here.
    if (a.policy != AutoSubscribeOptions.eSelfPart)
    {
      Log.warn("JoinOptions: subscribing to a channel with policy " +
          a.policy + " should call getAutoSubscribeOption()");
    }
    _autoOptions.addElement(a);
  }

  /**
   * Returns the first stored option with this policy, or creates, stores and returns a new one, so
   * repeated calls with one policy share a single entry.
   */
  public AutoSubscribeOptions getAutoSubscribeOption(int policy)
  {
    for (int i = 0; i < _autoOptions.size(); i++)
    {
      AutoSubscribeOptions o = (AutoSubscribeOptions)_autoOptions.elementAt(i);
      if (o.policy == policy) return o;
    }
    AutoSubscribeOptions o = new AutoSubscribeOptions(policy);
    _autoOptions.addElement(o);
    return o;
  }

  public void serialize(DataBuffer buf) throws Exception
  {
    _lengthWriter.start(buf);
    _serializeJoinOptions(buf);
    _lengthWriter.finish();
  }


  private void _serializeJoinOptions(DataBuffer buf) throws Exception
  {
    byte version = OPTIONS_VERSION;

    buf.writeByte(version);  // options version

    // serialize the session option
    _serializeSessionOptions(buf);

    // serialize the transport option
    _serializeTransportOptions(buf);
  }

  private void _serializeSessionOptions(DataBuffer buf) throws Exception
  {
    buf.writeByte(eSession);

    // serialize option length
    _lengthWriter.start(buf);
    _serializeSessionSubOptions(buf);
    _lengthWriter.finish();
  }

  private void _serializeSessionSubOptions(DataBuffer buf) throws Exception
  {
    buf.writeByte(type);
    buf.writeByte(platformUse);
    _serializeAutoSubscribeOptions(buf);
  }

  private void _serializeAutoSubscribeOptions(DataBuffer buf) throws Exception
  {
    // Each auto option is written as the sub-option code followed by its own length-bracketed
    // body; with an empty list the session option holds only the two type bytes.
    for (int i = 0, s = _autoOptions.size(); i < s; i++)
    {
      buf.writeByte(eAuto);
      AutoSubscribeOptions option = (AutoSubscribeOptions)_autoOptions.elementAt(i);
      _lengthWriter.start(buf);
      option.serialize(buf);
      _lengthWriter.finish();
      Log.debug("Serialized auto-subscribe options, pos="+buf.getPosition());
    }
  }

  private void _serializeTransportOptions(DataBuffer buf) throws Exception
  {
    // Without a retransmit option the transport option is omitted entirely, so the request ends
    // after the session option.
    if (retransmitOption != null)
    {
      buf.writeByte(eTransport);

      // serialize option length
      _lengthWriter.start(buf);
      buf.writeByte(eRetransmit);
      _lengthWriter.start(buf);
      retransmitOption.serialize(buf);
      _lengthWriter.finish();
      _lengthWriter.finish();
      Log.debug("Serialized transport options, pos="+buf.getPosition());
    }
  }
}
