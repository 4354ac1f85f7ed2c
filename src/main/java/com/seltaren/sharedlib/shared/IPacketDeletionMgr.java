/*
 * Callback PacketDeletionMgr invokes with a packet id once that packet's timer fires.
 */
package com.seltaren.sharedlib.shared;

public interface IPacketDeletionMgr {

	public static interface Listener {
		public void deletePacket(int pktId);
	}

}
