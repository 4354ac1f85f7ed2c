package com.seltaren.platform.routingLayer;

import java.util.Vector;

/**
 * PeerChannelAdaptor sets itself as listener and passes null on cleanup.
 */
public interface ICarryState {
	
	boolean canPush(int stream);

	/**
	 * MCastChannel calls carryStream() only for streams where this returns true.
	 */
	boolean canReceive(int stream);

	/**
	 * @param listener The messages listener
	 */
	void setListener(IEpochMessageListener listener);

	/**
	 * @param stream An id of carried stream
	 */
	void carryStream(int stream);

	/**
	 * push a  vector of messages
	 * @param messages vector of EpochMessage
	 */
	void push(Vector messages);

	/**
	 * Push single message
	 * @param message An EpochMessage object
	 */
	void pushMessage(EpochMessage message);

	/**
	 * pull a  vector of messages
	 * @return messages vector of EpochMessage
	 */
	Vector pull();

	/**
	 * Allow pull state
	 * @param allow true to allow pulling
	 */
	void allowPull(boolean allow);
}
