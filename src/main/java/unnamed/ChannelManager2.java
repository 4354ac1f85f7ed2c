package unnamed;

/**
 * ChannelRegistry2 rejects peers once any channel exists and rejects duplicate channel names.
 */
public interface ChannelManager2
{
  /**
   * @return Next available identifier, incrementing automatically
   */
  public int nextId();
  
  
  /**
   * 
   * @param channelId
   * @return Channel identified by channelId. null if the id does not exist
   */
  public Channel3 getChannel(ChannelId channelId);
  
  /**
   * Automatically relays the channel to existing peers.
   * @param channel
   */
  public void addChannel2(Channel3 channel);
  

  
  /**
   * Must be called for every peer before any channel is added.
   */
  public void addPeer2(Peer peer);
}
