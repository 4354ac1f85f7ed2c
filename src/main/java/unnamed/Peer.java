package unnamed;

/**
 * Identifies your peer.
 */
public interface Peer
{
  /**
   * @return Peer identifier on the stream.
   */
  public int getId();

  /**
   * Each channel can be carried once per peer; PeerState throws on a second call.
   */
  public Carrier carry3(Channel3 channel);
  
  public Carrier getCarrier(ChannelId channel);
  
  public int getPriority();
  
  /**
   * @return Whether or not this peer is ordered
   */
  public boolean isOrdered();
  

}
