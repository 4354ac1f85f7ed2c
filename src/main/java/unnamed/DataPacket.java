/*
 * Data packet of type 3, written as type byte, epoch and stream ids, a flags byte, then the
 * payload bytes. read expects the type byte already consumed, as Packet2.readPacket does.
 */
package unnamed;

import com.seltaren.foundation.utils.DataBuffer;

import java.io.IOException;

public class DataPacket
  extends Packet2
{
    public int flags = 0;
    
    public DataBuffer payload = null;

    public DataPacket(int epochId, int streamId)
    {
      super(3, epochId, streamId);
    }

    @Override
    public void write(DataBuffer data)
      throws IOException
    {
      data.writeByte(3);
      writeHeader(data);
      data.writeByte(flags);
      if (payload != null) {
        data.append(payload);
      }
    }

    @Override
    public void read(DataBuffer data)
      throws IOException
    {
      readHeader(data);
      flags = data.readByte();
      // The payload is the same buffer, left positioned after the flags byte, so the remaining
      // bytes are not copied.
      payload = data;
    }
}
