/*
 * Base type and wire factory for epoch-protocol messages, each carrying a type code, an id and a
 * stream id. Reading a message starts with one type byte that picks the subclass, which then reads
 * its own fields.
 */
package com.seltaren.platform.routingLayer;

import com.seltaren.foundation.utils.DataBuffer;

import java.io.IOException;

public class EpochMessage {
  public static final int eInvalid = 0;
  public static final int eEpoch = 1;
  public static final int eDelta = 2;
  public static final int ePacket = 3;
  public static final int eAnchorChange = 100;

  private int _type;
  private int _id;
  private int _stream;

  public static EpochMessage createMessage(DataBuffer source) throws IOException {
    EpochMessage msg;
    // The type is read as a signed byte, so only codes up to 127 can match the constants.
    byte type = source.readByte();

    switch (type) {
      case eEpoch:
        msg = new Epoch(0, 0);
        break;
      case eDelta:
        msg = new EpochDelta(0, 0);
        break;
      case ePacket:
        msg = new EpochPacket(0, 0);
        break;
      default:
        // Any code other than epoch, delta or packet, including eAnchorChange, goes to
        // EpochReserved with the raw buffer, and deserialize is skipped.
        msg = new EpochReserved(type, source);
        return msg;
    }
    msg.deserialize(source);
    return msg;
  }

  public EpochMessage(int type, int id, int stream) {
    _type = type;
    _id = id;
    _stream = stream;
  }

  public int getType() {
    return _type;
  }

  public int getID() {
    return _id;
  }

  public int getStreamId() {
    return _stream;
  }

  /**
   * Writes only the type byte; a subclass that needs its id and stream on the wire must add them,
   * as EpochPacket does with serializeIdentity.
   */
  public void serialize(DataBuffer target) throws IOException {
    target.writeByte(_type);
  }

  public void deserialize(DataBuffer source) throws IOException {
  }

  /**
   * Identity layout is id then stream, each an int; deserializeIdentity must read them in the same
   * order.
   */
  protected void serializeIdentity(DataBuffer target) throws IOException {
    target.writeInt(_id);
    target.writeInt(_stream);
  }

  protected void deserializeIdentity(DataBuffer source) throws IOException {
    _id = source.readInt();
    _stream = source.readInt();
  }
}
