/*
 * Keeps channels keyed by channel id and peers keyed by peer id, and hands out increasing ids.
 * Every peer must be registered before the first channel, because adding a channel makes each peer
 * already registered carry it, and addPeer2 refuses peers once any channel exists. Failures
 * surface as CryptoException.
 */
package unnamed;

import java.util.Enumeration;

/**
 * Registry of channels and peers. Peers must be added before any channel.
 */
public class ChannelRegistry2
  implements ChannelManager2
{
  private ChannelTable channels = new ChannelTable();
  private IntKeyMap    peers    = new IntKeyMap();
  /**
   * nextId pre-increments, so the first id handed out is 1.
   */
  private int counter = 0;
  
  @Override
  public int nextId()
  {
    return ++ counter;
  }
  
  @Override
  public Channel3 getChannel(ChannelId channelId)
  {
    return (Channel3) channels.get(channelId);
  }

  @Override
  public void addChannel2(Channel3 channel)
  {
    ChannelId channelId = channel.getName();
    
    if (channels.contains(channelId)) {
      throw new CryptoException(this, "addChannel() " + channelId + " exists");
    }
    try {
      // The channel is stored before peers are told, and any exception while a peer carries it is
      // rewrapped as CryptoException.
      channels.put(channelId, channel);
      Enumeration e = peers.values();
      while (e.hasMoreElements()) {
        Peer pk = (Peer) e.nextElement();
        pk.carry3(channel);
      }
    }
    catch (Exception e) { throw new CryptoException(this, "addChannel() failed", e); }
  }

  @Override
  public void addPeer2(Peer peer)
  {
    // Checked first, so once any channel exists even a null or duplicate peer reports the
    // late-joiner error.
    if (channels.size() != 0)  {
      throw new CryptoException(this, "addPeer(): Late joiner unsupported");
    }
    if (peer == null) {
      throw new CryptoException(this, "addPeer(): Peer cannot be null");
    }
    int peerId = peer.getId(); 
    
    if (peers.find(peerId) != null) {
      throw new CryptoException(this, "addPeer(): peer[" + peerId +"] already exists");
    }
    peers.store(peerId, peer);
  }

}
