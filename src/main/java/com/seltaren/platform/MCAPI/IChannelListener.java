package com.seltaren.platform.MCAPI;

/**
 * This interface allows to
 * get notified of new events on a channel.
 */
public interface IChannelListener {

	/** Channel is ready for sending.
	 */
	public void handleChannelEnable(IMChannel channel);

	/** New epoch header received on the channel.
	 */
	public void handleEpoch(IMChannel channel, MEpoch epoch);

}
