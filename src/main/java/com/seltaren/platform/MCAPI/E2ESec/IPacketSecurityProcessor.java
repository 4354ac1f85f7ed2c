package com.seltaren.platform.MCAPI.E2ESec;

import com.seltaren.platform.routingLayer.Epoch;
import com.seltaren.platform.routingLayer.EpochPacket;
import com.seltaren.platform.transportLayer.ChannelUUId;

public interface IPacketSecurityProcessor
{
	/**
	 * protectEpoch and processEpoch take the channel id, but protectPacket takes its number.
	 */
	void protectEpoch(ChannelUUId aChannel, Epoch anEpoch);
	
	boolean processEpoch(ChannelUUId aChannel, Epoch anEpoch);
	
	void protectPacket(int channel, EpochPacket epkt, int mode);
	
	void processPacket(EpochPacket epkt, int mode);
}
