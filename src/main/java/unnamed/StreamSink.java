package unnamed;

import java.util.Vector;

/**
 * One sink is created per stream and peer by Channel3.carryStream2() and attached to the stream
 * buffer.
 */
public interface StreamSink
{
  /**
   * @param packets Ordered array of objects to process.
   */
  public void push(Vector packets);

  public void pushEpoch(Epoch2 epoch);

  public void pushPacket(Packet2 packet);

  public void pushData(DataPacket packetId);
  
  /**
   * @param listener
   */
  public void setListener(ChannelListener3 listener);
  
  public int getId();

}
