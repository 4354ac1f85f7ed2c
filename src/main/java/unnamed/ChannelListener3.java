/*
 * Callback told which channel changed; UserPeer and PeerChannelAdaptor implement it.
 */
package unnamed;

public interface ChannelListener3
{
  void onChannelUpdate(ChannelId channelId);

}
