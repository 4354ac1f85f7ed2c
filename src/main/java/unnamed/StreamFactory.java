/*
 * Creates the parts of the channel layer: user peers, peers, carriers, channels, channel managers,
 * stream buffers and sinks. MulticastChannel uses it for carriers, buffers and sinks, and UserPeer
 * for channels.
 */
package unnamed;

public interface StreamFactory
{
  public UserPeerApi createUserPeer(Peer peer, ChannelManager2 channelManager);
  
  public Peer createPeer(int priority, int id, boolean ordered);
  
  public Carrier createCarrier(Channel3 channel, Peer peer);
  
  public Channel3 createChannel(ChannelId name, CarryPolicy scope);
  
  public ChannelManager2 createChannelManager();
  
  public StreamBuffer createStreamBuffer();
  
  public StreamSink createSink(String name, int peerIndex, StreamBuffer buffer, ChannelId channel);

}
