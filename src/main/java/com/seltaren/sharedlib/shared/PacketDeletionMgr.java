/*
 * Keeps one timer and one handler per packet id in two int-keyed tables kept in step. addDeleter
 * starts a PacketDeleter that reports back here. When it fires, deletePacket disposes it, removes
 * both entries and forwards the id to the handler.
 */
package com.seltaren.sharedlib.shared;

import com.seltaren.foundation.utils.IntKeyedHashtable;

public class PacketDeletionMgr implements //
		IPacketDeleter.Listener {

	public PacketDeletionMgr() {
		// Do nothing
	}

	public void dispose() {
		if (_deleters == null) return;
		// Each pass removes the entry it read, so re-reading the first element drains the table.
		while (_deleters.elements().hasMoreElements()) {
			PacketDeleter pktDeleter = (PacketDeleter) _deleters.elements().nextElement();
			int pktId = pktDeleter.getpktId();
			pktDeleter.dispose();
			_deleters.remove(pktId);
			_handlers.remove(pktId);
		}
		_deleters = null;
		_handlers = null;
	}

	public void addDeleter(int pktId, IPacketDeletionMgr.Listener handler,
			long pktRoundTripTime) {
		// Re-adding an id disposes the previous timer so only the newest can fire, and the puts
		// below overwrite both entries.
		PacketDeleter oldDeleter = (PacketDeleter) _deleters.get(pktId);
		if (oldDeleter != null) oldDeleter.dispose();
		_handlers.put(pktId, handler);
		PacketDeleter deleter = new PacketDeleter(pktId, this, pktRoundTripTime);
		_deleters.put(pktId, deleter);
		deleter.start();
	}

	private IntKeyedHashtable _deleters = new IntKeyedHashtable();
	private IntKeyedHashtable _handlers = new IntKeyedHashtable();
	
	// --[ IPacketDeleter.Listener interface methods ] ----------------

	public void deletePacket(int pktId) {
		((PacketDeleter) _deleters.get(pktId)).dispose();
		_deleters.remove(pktId);
		IPacketDeletionMgr.Listener handler = (IPacketDeletionMgr.Listener) _handlers.get(pktId);
		_handlers.remove(pktId);
		// The handler is called only after both entries are removed.
		handler.deletePacket(pktId);
	}

}
