package unnamed;

/**
 * Drives joining and leaving one meeting session and reports join status to SessionListeners.
 */
public interface MeetingFlow {
	/**
	 * Tells the controller to start joining the session using the session set
	 */
	public void join();
	
	/**
	 * Sends the join request again with the current join info
	 */
	public void rejoin();

	public MeetingStatus getSession();

	public void addListener(SessionListener listener);

	public void leave();

}
