package com.seltaren.platform.routingLayer;

import com.seltaren.platform.transportLayer.ChannelUUId;

/**
 * PeerChannelAdaptor answers by scheduling one pull, ignoring repeats until that pull runs.
 */
public interface IEpochMessageListener {
	/**
	 * Will be used  to notify for the new incoming message
	 * @param chuuid The id of channel
	 */
	void handleEpochMessage(ChannelUUId chuuid);
}
