/*
 * Keeps one delete timer and one listener for each packet id. When a timer fires, it calls
 * onDeleteTimeout, which clears both entries and then passes the id to that packet's listener.
 * Scheduling the same id again cancels the earlier timer.
 */
package unnamed;

public class PacketDeleteManager implements PacketDeleter.DeleteCallback {

	private IntKeyMap deleters = new IntKeyMap();
	private IntKeyMap listeners = new IntKeyMap();
	
	public PacketDeleteManager() {
	}
	
	public void dispose() {
		if(deleters != null) {
			// The loop runs until the map is empty. Each pass removes whichever task elementValues
			// yields first, using the task's own id, which schedule stored as its key.
			while(deleters.keyList().hasMoreElements()) {
				PacketDeleteTask deleter = (PacketDeleteTask)deleters.elementValues().nextElement();
				int pktId = deleter.getPktId();
				
				deleter.cancel();
				deleters.removeKey(pktId);
				listeners.removeKey(pktId);
			}
			
			deleters = null;
			listeners = null;
		}
	}
	
	public void schedule(int pktId, PacketDeleteHandler.PacketDeleteListener listener, long delay) {
		PacketDeleteTask previous = (PacketDeleteTask)deleters.find(pktId);
		if(previous != null) {
			previous.cancel();
		}
		listeners.store(pktId, listener);
		// The new task replaces any earlier one in both maps, so only the latest schedule for an
		// id can fire.
		PacketDeleteTask deleter = new PacketDeleteTask(pktId, this, delay);
		deleters.store(pktId, deleter);
		deleter.start();
	}

	@Override
	public void onDeleteTimeout(int pktId) {
		// Remove from deleter
		((PacketDeleteTask)deleters.find(pktId)).cancel();
		deleters.removeKey(pktId);
		// Send to listener
		PacketDeleteHandler.PacketDeleteListener listener = (PacketDeleteHandler.PacketDeleteListener)listeners.find(pktId);
		listeners.removeKey(pktId);
		listener.onDeleteTimeout(pktId);
	}
}
