package unnamed;

import java.util.Vector;

/**
 * Moves packets between one peer and one channel; it is created per channel and peer by
 * StreamFactory.
 */
public interface Carrier
{
  /**
   * @return
   * Packets to be sent.
   * Returns null if nothing to push.
   */
  public Vector drain();
  
  
  /**
   * Accept packets from another peer.
   * @param packets
   */
  public void push2(Vector packets);
  
  /**
   * Pushes a single packet.
   */
  public void pushPacket(Packet2 packet);
  
  /**
   * Register to receive this stream.
   * @param streamId
   */
  public void addStream(int streamId);
  
  /**
   * PeerChannelAdaptor and UserPeer register themselves here. Passing null detaches the current
   * listener.
   */
  public void setListener(ChannelListener3 listener);
  
  /**
   * PeerState enables the carrier at creation only for unordered peers.
   */
  public void setEnabled(boolean doActive);
  
  /**
   * @param streamId
   * @return Whether or not we can receive packets on this stream
   */
  public boolean canReceive(int streamId);
  
  /**
   * @param streamId
   * @return Whether or not we can send packets on this stream
   */
  public boolean canSend(int streamId);
}
