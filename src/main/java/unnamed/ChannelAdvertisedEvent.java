/*
 * Carries a channel's id, protocol type and priority as a session event named "channelAdvertised",
 * passing the channel info to the parent event.
 */
package unnamed;

public class ChannelAdvertisedEvent extends SessionEvent2
{
	public int channelId;
	public int protocolType;
	public int priority;
	
	public ChannelAdvertisedEvent(ChannelInfo channelInfo, int channelId, int protocolType, int priority)
	{
		super(channelInfo, "channelAdvertised");
		
		this.channelId = channelId;		
		this.protocolType = protocolType;
		this.priority = priority;
	}
}
