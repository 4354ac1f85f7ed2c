/*
 * Runs a one-shot java.util.Timer for one packet and reports the packet id to its callback after
 * delay milliseconds.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

public class PacketDeleteTask implements PacketDeleter {

	private Timer timer;
	private int pktId;
	private DeleteCallback callback;
	private long delay;
	
	public PacketDeleteTask(int pktId, DeleteCallback callback, long delay) {
		this.pktId = pktId;
		this.callback = callback;
		this.delay = delay;
	}
	
	public int getPktId() {
		return pktId;
	}
	
	public void start() {
		// Each start creates its own Timer thread. Call cancel only after start, because cancel
		// uses this timer.
		timer = new Timer();
		timer.schedule(new DeleteTimerTask(), delay);
	}
	
	public void cancel() {
		timer.cancel();
		timer = null;
	}
	
	class DeleteTimerTask extends TimerTask {
		public DeleteTimerTask() {
		}
		
		@Override
		public void run() {
			callback.onDeleteTimeout(pktId);
		}
	}
}
