package unnamed;

public interface ChannelRegistry 
{
	/**
	 * Both lookups are keyed by the same channel id.
	 */
	Channel getChannel(int channelId);
	ChannelSlots getChannelSlots(int channelId);
}
