package unnamed;

public class ChannelSlots
{
	public ChannelSlots()
	{
		this.firstId = 0;
		this.secondId = 0;
		this.first = null;
		this.second = null;
	}
	
	/**
	 * An id matching both slot ids fills both, and one matching neither changes nothing. Because
	 * both ids start at 0, id 0 fills unset slots.
	 */
	public void assignChannel(int channelId, Channel channel)
	{
		if ( channelId == this.firstId )
			this.first = channel;
		
		if ( channelId == this.secondId )
			this.second = channel;
	}
	
	public int firstId;
	public int secondId;
	public Channel first;
	public Channel second;
}
