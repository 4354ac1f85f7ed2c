/*
 * Holds a status value and the session id and name behind synchronized accessors. The first
 * getInstance call creates the object and registers it with the meeting info model, which then
 * pushes id and name changes through the listener methods. MeetingConnector writes the status when
 * the session reports "joined".
 */
package unnamed;

public class SessionInfoCache implements MeetingInfoModel.MeetingInfoListener {
	private static SessionInfoCache instance = null;

	/**
	 * Stays -1 until setStatus runs; on join it receives the session's id.
	 */
	private int status = -1;
	private String sessionId = "";
	private String sessionName = "";

	public static synchronized SessionInfoCache getInstance() {
		if (instance == null) {
			instance = new SessionInfoCache();
			// Registered only once, when the instance is first created, so id and name updates
			// reach this single cache.
			MeetingInfoModelImpl.getInstance().addListener(instance);
		}
		return instance;
	}

	public synchronized void setStatus(int status) {
		this.status = status;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.MeetingInfoModel.MeetingInfoListener#onStatusText(java.lang.String)
	 */
	@Override
	public void onStatusText(String a_strStatusText) {
	}

	public synchronized int getStatus() {
		return this.status;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.MeetingInfoModel.MeetingInfoListener#onStatusDetail(java.lang.String)
	 */
	@Override
	public void onStatusDetail(String a_statusDetail) {
	}

	public synchronized String getSessionId() {
		return this.sessionId;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.MeetingInfoModel.MeetingInfoListener#onSessionIdChanged(java.lang.String)
	 */
	@Override
	public synchronized void onSessionIdChanged(String a_strSessionId) {
		// Writes the same field as setSessionId, so whichever call comes last wins.
		this.sessionId = a_strSessionId;
	}

	public synchronized String getSessionName() {
		return this.sessionName;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.MeetingInfoModel.MeetingInfoListener#onSessionNameChanged(java.lang.String)
	 */
	@Override
	public synchronized void onSessionNameChanged(String a_strSessionName) {
		this.sessionName = a_strSessionName;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.MeetingInfoModel.MeetingInfoListener#onSessionEnded(java.lang.String)
	 */
	@Override
	public void onSessionEnded(String a_emailAddress) {
	}

	public synchronized void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public synchronized void setSessionName(String sessionTitle) {
		this.sessionName = sessionTitle;
	}
}
