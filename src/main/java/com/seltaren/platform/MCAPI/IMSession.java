package com.seltaren.platform.MCAPI;

import com.seltaren.foundation.utils.IntegerSet;

/** Joins and leaves a session, and activates and subscribes its channels.
 */
public interface IMSession extends IMSessionState {
	public IMChannel subscribe(int anchor, int number, int channelType);
	/**
	 * Single-set variant; activateShared takes separate sending and receiving sets.
	 */
	public IMChannel activate(int number, int channelType, IntegerSet acl);
	/** Activates a channel with the given sets
	 * for sending and for receiving.
	 */
	public IMChannel activateShared(int number, IntegerSet senderAcl, IntegerSet receiverAcl);

	public void leave();

	/**
	 * role uses the numbering of ParticipantElement.
	 */
	public void promoteParticipant(int pid, int role);
	void setGroup(int groupId, IntegerSet members);
	void setConnectionSpec(ConnectionSpec connSpec);
	void join(MSessionParam param);
	IMChannel activate(int number, int channelType);
	public void dismissParticipant(int pid);
}
