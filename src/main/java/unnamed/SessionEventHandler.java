package unnamed;

/**
 * This is the interface to listen
 * to new events occurring in a Session Manager.
 */
public interface SessionEventHandler {

	/** Session-level event.
	 */
	public void onSessionEvent(SessionManager src, int evType);

}
