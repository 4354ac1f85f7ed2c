/*
 * Converts a named shared object between an ECContainer and the compressed bytes carried in a
 * channel packet. getPacketData builds outgoing data by adding the name and a timestamp as
 * reserved members, serializing, compressing and prefixing three ints. The constructor reverses
 * this: it reads a length, decompresses, unserializes, and strips the reserved members again.
 */
package com.seltaren.sharedlib.sharedspaces;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.foundation.utils.Compressor;
import com.seltaren.foundation.utils.DataBuffer;
import com.seltaren.foundation.utils.ECContainer;
import com.seltaren.platform.MCAPI.MPacket;

import java.io.IOException;

/**
 * SharedObject is a wrapper for data stored in packets.
 * 
 */

public class SharedObject
{
  public String name;

  public ECContainer container;

  private static final String _nameMemberName = "_name";

  private static final String _timestampMemberName = "_timestamp";

  public SharedObject(MPacket pkt) throws IOException
  {
    if (pkt != null)
    {
      // skip the leading timestamp
      pkt.data.readLong();
      // The length comes from the packet itself, so it is checked against the bytes still
      // available before allocating. A negative or too large value raises IOException instead of a
      // bad array size or a short read.
      int datalen = pkt.data.readInt();
      if (datalen < 0 || datalen > pkt.data.available())
      {
        throw new IOException("SharedObject: invalid data length " + datalen);
      }
      byte zbuff[] = new byte[datalen];
      pkt.data.readFully(zbuff);
      byte buff[] = Compressor.decompress(zbuff);
      Log.debug("New shared object: " + new String(buff));
      this.container = new ECContainer();
      this.container.unserializeFromByteArray(buff);
      // The name travels inside the container. Dropping both reserved members leaves listeners
      // only the members the sender set.
      this.name = this.container.getString(_nameMemberName);
      this.container.unSet(_nameMemberName);
      this.container.unSet(_timestampMemberName);
    }
  }

  public static DataBuffer getPacketData(String name, int slotId, long timestamp,
      ECContainer value) throws IOException
  {
    // Both names are rejected because they are written into, and then removed from, the caller's
    // own container below.
    if (value.isMember(_nameMemberName))
    {
      throw new IllegalArgumentException(
          "MSharedObject::getPacketData_name is a 'reserved' member name");
    }
    if (value.isMember(_timestampMemberName))
    {
      throw new IllegalArgumentException(
          "MSharedObject::getPacketData_timestamp is a 'reserved' member name");
    }
    value.setString(_nameMemberName, name);
    value.setInt64(_timestampMemberName, timestamp);
    byte buff[] = value.serializeToByteArray();
    // Removing the reserved members right after serializing returns the caller's container to its
    // earlier members.
    value.unSet(_nameMemberName);
    value.unSet(_timestampMemberName);
    byte zbuff[] = Compressor.compress(buff);
    DataBuffer data = new DataBuffer();
    // Layout: slot id, uncompressed length, compressed length, then the compressed bytes. The
    // rewind lets the caller read from the start.
    data.writeInt(slotId);
    data.writeInt(buff.length);
    data.writeInt(zbuff.length);
    data.write(zbuff);
    data.rewind();
    return data;
  }
}
