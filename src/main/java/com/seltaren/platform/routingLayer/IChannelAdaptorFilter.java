package com.seltaren.platform.routingLayer;

/**
 * PeerChannelAdaptor consults this only for message types other than epoch, delta and packet.
 */
public interface IChannelAdaptorFilter {
	/**
	 * Checks if channel adaptor supports the type of the message
	 * @param aMessage An EpochMessage
	 * @return true if supported
	 */
	boolean isSupportedMessage(EpochMessage aMessage);

	/**
	 * Processes message
	 * @param aMessage An EpochMessage
	 */
	void processMessage(EpochMessage aMessage);
}
