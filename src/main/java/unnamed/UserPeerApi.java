/*
 * Application view of a peer on channels: create channels, send epochs and data packets, fetch
 * received packets, allocate packet and epoch ids, and subscribe to completed epochs. As a
 * ChannelListener3 it is also told of carrier updates.
 */
package unnamed;

public interface UserPeerApi
  extends ChannelListener3
{
  public void sendEpoch2(Epoch2 epoch, ChannelId channelId);
  
  public void sendPacket(DataPacket packet, ChannelId channelId);
  
  public DataPacket getPacket(ChannelId channelId, int streamId, int packedId);
  
  /**
   * Creates if it doesn't exist.
   */
  public void createChannel2(ChannelId channelId, CarryPolicy scope);
  
  public void setEpochListener(ChannelId channelId, EpochListener listener);
  
  public int nextPacketId2(ChannelId channel);
  
  public int nextEpochId(ChannelId channel);
  
}
