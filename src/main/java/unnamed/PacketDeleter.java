/*
 * Holds the callback type that a delete timer invokes with the expired packet id.
 */
package unnamed;

public interface PacketDeleter {
	
	public static interface DeleteCallback {
		public void onDeleteTimeout(int pktId);
	}
}
