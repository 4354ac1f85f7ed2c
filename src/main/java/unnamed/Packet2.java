package unnamed;

import com.seltaren.foundation.utils.DataBuffer;

import java.io.IOException;

/**
 * Base wire packet: one type byte, then type-specific fields. Type 1 is Epoch2, 2 is EpochDelta
 * and 3 is DataPacket.
 */
public class Packet2
{
  private int type;
  private int epochId;
  private int streamId;
  
  /**
   * Factory method to turn raw bytes into a type-specific instance.
   * 
   * @param raw The raw bytes
   * @return A packet of the matching type. Unknown types are returned as
   *         ReservedPacket holding the remaining buffer.
   * @throws IOException On read failure
   */
  public static Packet2 readPacket(DataBuffer raw)
    throws IOException
  {
    // The type byte is consumed here, so a subclass read() starts at the byte after it.
    int type = raw.readByte();
    Packet2 sm;
    switch (type) {
      case 3:
        sm = new DataPacket(0, 0);
        break;
      case 1:
        sm = new Epoch2(0, 0);
        break;
      case 2:
        sm = new EpochDelta(0, 0);
        break;
      default:
        // Unknown types skip read(); the buffer stays positioned after the type byte.
        return new ReservedPacket(type, raw);
    }
    sm.read(raw);
    return sm;
  }
  
  public Packet2(int type, int epochId, int streamId)
  {
    this.type     = type;
    this.epochId  = epochId;
    this.streamId = streamId;
  }
  
  public int getType()
  {
    return type;
  }
  
  public int getEpochId()
  {
    return epochId;
  }
  
  public int getStreamId()
  {
    return streamId;
  }
  
  /**
   * Default writer. Writes a byte with the packet type.
   * [byte packet_type]
   */
  public void write(DataBuffer output)
    throws IOException
  {
    // DataPacket overrides this and writes its own type byte, so it does not call super.write().
    output.writeByte(type);
  }
  
  /**
   * Default reader: reads nothing.
   */
  public void read(DataBuffer data)
    throws IOException
  {
  }
  
  /**
   * Writes epoch id, streamId.
   */
  protected void writeHeader(DataBuffer data)
    throws IOException
  {
    // Order is epochId then streamId; readHeader() must read them in the same order.
    data.writeInt(epochId);
    data.writeInt(streamId);
  }
  
  /**
   * Reads epoch id, streamId.
   */
  protected void readHeader(DataBuffer data)
    throws IOException
  {
    epochId = data.readInt();
    streamId = data.readInt();
  }
}
