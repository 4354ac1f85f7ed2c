/*
 * Callback a PacketDeleter's timeout uses to report the packet id.
 */
package com.seltaren.sharedlib.shared;

public interface IPacketDeleter {

	public static interface Listener {
		public void deletePacket(int toDeletepktId);
	}

}
