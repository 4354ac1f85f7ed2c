package unnamed;

import java.util.Vector;

/**
 * Transports uninterpreted packets belonging to one stream.
 */
public interface StreamBuffer
{
  /**
   * @return
   * Array of packets.
   */
  public Vector drain();
  
  /**
   * @param b Packet to deliver to receiver
   * @param packetId Originator id
   */
  public void enqueue(Packet2 b, int packetId);
  
  /**
   * @param sink
   */
  public void setSink(StreamSink sink);
  
  /**
   * @return Last seen epoch
   */
  public Epoch2 getEpoch();
  
  /**
   * 
   * @return last packet id that this chain has processed
   */
  public int getLastId();
}
