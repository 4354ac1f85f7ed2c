/*
 * Data message for a stream: after the type byte and identity it writes one spi byte, then the
 * payload bytes if a payload is set.
 */
package com.seltaren.platform.routingLayer;

import com.seltaren.foundation.utils.DataBuffer;

import java.io.IOException;

public class EpochPacket extends EpochMessage {
  public int spi = 0;
  public DataBuffer payload = null;

  // ---- constructors -------------------------------------

  public EpochPacket(int id, int stream) {
    super(ePacket, id, stream);
  }

  // ---- serialization -------------------------------------

  public void serialize(DataBuffer target) throws IOException {
    // This type byte is the one createMessage reads to choose this class.
    target.writeByte(EpochMessage.ePacket);
    serializeIdentity(target);
    target.writeByte(spi);
    if (payload != null) {
      target.append(payload);
    }
  }

  // ---- deserialization -----------------------------------------

  public void deserialize(DataBuffer source) throws IOException {
    deserializeIdentity(source);
    // Masking makes the byte unsigned, so a stored 0xFF reads as 255 rather than -1.
    spi = source.readByte() & 0xFF;
    payload = source; // tail of source buffer by reference
  }
}
