package unnamed;

/**
 * This interface allows to
 * get notified of new events on a channel.
 */
public interface ChannelListener2 {

	/** Channel is ready for sending.
	 */
	public void onChannelReady(Channel2 channel);

	/** New epoch header received on the channel.
	 */
	public void onChannelEpoch(Channel2 channel, Epoch header);

}
