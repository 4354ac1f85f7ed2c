/*
 * Peer with a fixed id, priority and ordering flag that keeps one carrier per channel id. carry3
 * asks the channel for a carrier for this peer, enables it at once when the peer is unordered, and
 * records it; carrying the same channel twice is rejected. Any error is wrapped in
 * CryptoException.
 */
package unnamed;

public class PeerState
  implements Peer
{
  private ChannelTable carriers = new ChannelTable();
  private int id;
  private int priority;
  private boolean ordered;
  
  public PeerState(int id, int priority, boolean ordered)
  {
    this.id   = id;
    this.priority = priority;
    this.ordered = ordered;
  }
  
  @Override
  public int getId()
  {
    return id;
  }
  
  @Override
  public int getPriority()
  {
    return priority;
  }
  
  @Override
  public boolean isOrdered()
  {
    return ordered;
  }
  
  @Override
  public Carrier getCarrier(ChannelId channel)
  {
    return (Carrier) carriers.get(channel);
  }

  @Override
  public Carrier carry3(Channel3 channel)
  {
    try {
      ChannelId id = channel.getName();
      if (getCarrier(id) != null) {
        throw new IllegalArgumentException("Channel already carried");
      }
      Carrier crs       = channel.carry2(this);
      
      // unordered peers are enabled immediately
      if (!ordered) {
        // Carriers of ordered peers are left disabled here.
        crs.setEnabled(true);
      }
      carriers.put(id, crs);
      return crs;
    }
    catch (Exception e){ throw new CryptoException(this, "carry()", e); }
  }
}
