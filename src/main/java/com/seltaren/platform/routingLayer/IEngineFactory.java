package com.seltaren.platform.routingLayer;

import com.seltaren.platform.transportLayer.ChannelUUId;

/*
 * This interface provides the methods for creating
 * components required to implement multicast engine
 *
 */

public interface IEngineFactory {
	
	IDeliveryPolicy createPolicy();
	
	/**
	 * MCastChannel passes its own id and the stream's policy, then registers the result with that
	 * policy.
	 */
	IPeerState createPeerState(String aName, int aPeerID, IDeliveryPolicy aPolicy, ChannelUUId aId);
	
	ICarryState createCarry(IMCastChannel aChannel, IMCastPeer aPeer);

	IMCastEngine createEngine();

	IMCastChannel createChannel(ChannelUUId aId, DeliveryProperties aProperties);

	IMCastPeer createPeer(int peerId, int serverId, boolean isRouter);

	IUserPeer createUserPeer(IMCastPeer aDestPeer, IMCastEngine anEngine);

}
