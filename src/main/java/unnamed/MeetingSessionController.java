/*
 * Runs the join flow for a meeting session. join sets the launcher state, pauses the current
 * meeting and fills device and network details into the join info. startSession then sends the
 * join request through HttpRequester, with a token when SessionControl has one. Each request gets
 * its own SessionCallback, and starting another request or calling leave cancels the pending one,
 * so only the newest result is acted on. stateLock guards the callback field.
 */
package unnamed;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.IG2MController;
import com.google.inject.Inject;

final class MeetingSessionController implements MeetingFlow
{
	// gets token
	@Inject
	private SessionControl sessionProvider;

	// sends the join request
	@Inject
	private HttpRequester meetingTracker;

	// join information
	@Inject
	MeetingStatus joinInfo;

	private SessionCallback callback;
	private final Object stateLock = new Object();

	//Listeners to this joining Meeting Session
	private ListenerList<SessionListener> listeners = new ListenerList<SessionListener>();

	/**
	 * Cancels any pending callback and sends the join request with the
	 * current join info, using a token if one is available.
	 */
	private void startSession()
	{
		// The token is fetched before stateLock is taken.
		SessionToken token = sessionProvider.getToken();
		synchronized (stateLock)
		{
			if (callback != null)
			{
				callback.cancel();
			}
			callback = new SessionCallback();
			if (token != null)
			{
				meetingTracker.sendRequest(token, joinInfo, callback);
			} else
			{
				meetingTracker.sendRequest(joinInfo, callback);
			}
		}
	}

	class SessionCallback implements ResponseCallback
	{

		/**
		 * Whether or not the callback has been cancelled
		 */
		private boolean cancelled = false;

		/**
		 * Cancels this callback and no notifications will be sent
		 */
		public void cancel()
		{
			cancelled = true;
		}

		public void onResult(int status, Object data)
		{
			if(cancelled)
				return;
			
			// Once the join info is empty, as after reset, every status except 8 is dropped.
			if (status != 8 && joinInfo.isEmpty())
				return;
			
			// Statuses 7 and 6 both reload audio info. Status 6 then sets the role and ends the
			// meeting without notifying listeners, while 7 falls through to the notification
			// below.
			if (status == 7 || status == 6)
			{
				AudioInfo2.getInstance().reload();
				if (status == 6)
				{
					SessionState sessionState = SessionStateModel.getInstance();
					// If Meeting is owned by organizer, set the new role to ORGANIZER
					if (MeetingStarter.isMeetingOwnedByOrganizer(
							MeetingInfoModelImpl.getInstance().getPresenterSession().getId().toString()))
					{
						sessionState.setRole(SessionState.SessionRole.ORGANIZER); 
						String registeredMeetingId = MeetingInfoModelImpl.getInstance().getPresenterSession().getSessionId();
						MeetingInfoModelImpl.getInstance().setMeetingId(registeredMeetingId);
						
						SessionInfoCache.getInstance().setSessionId(registeredMeetingId);
					}
					else
					{
						sessionState.setRole(SessionState.SessionRole.ATTENDEE);
					}

					G2MApplication.getController().endMeeting();
					return;
				}
			}

			Log2.debug("G2MController: Error when joining session. Status: "
					+ status);
			notifyListeners(status);
			G2MApplication.getController().handleMessage(status, null);
		}
	}

	public void join() 
	{
		IG2MController controller = G2MApplication.launcherActivity.getController();

		G2MApplication.launcherActivity.setState(3);
		controller.pauseMeeting();


		Log2.debug("******************* JoinMeetingFlowSession ************************** \n"
				+"  Meeting ID : " + joinInfo.getMeetingId()
				+"\nWebinarKey : " + joinInfo.getWebinarKey()
				+"\nEmail : "   + joinInfo.getPhone()
				+"\nFirst Name : " + joinInfo.getFirstName()
				+"\nLast Name : " + joinInfo.getLastName()				
				+"\n********************************************************************\n");

		// These overwrite whatever attendee key, email and company the caller set before join.
		joinInfo.setAttendeeKey(DeviceIdGenerator.getDeviceId());
		joinInfo.setEmail(VersionChecker.getInstance().getMachineInfo());
		joinInfo.setCompany(NetworkInformation.getInstance().getMeetingId());

		startSession();

	}
	@Override
	public void addListener(SessionListener listener)
	{
		listeners.add(listener);
	}

	/**
	 * Notify listeners registered if session join was success or 
	 * failure.
	 * 
	 * @param data Status
	 */
	public void notifyListeners(Integer data)
	{
		// Listeners are called while the list's monitor is held.
		synchronized (listeners)
		{
			for(SessionListener listener:listeners) {
				listener.onSessionStatus(data);
			}
		}
	}

	/**
	 * Cancels any pending request and resends with the join info as it stands, without refilling
	 * device details.
	 */
	public void rejoin() {
		startSession();
	}

	/**
	 * Does nothing when no request is pending. Otherwise it cancels the request, sets launcher
	 * state 1, clears the join info and names, and leaves the connector only if it is connected.
	 */
	public void leave() {
		synchronized (stateLock)
		{
			if(callback != null)
			{
				callback.cancel();
				callback = null;

				G2MApplication.launcherActivity.setState(1);
				joinInfo.reset();
				MeetingInfoModelImpl.getInstance().clearNames();

				if(MeetingConnector.getInstance().isConnected())
				{
					Log2.debug("leaving..............");
					MeetingConnector.getInstance().leave();
				}
			}
		}

	}

	@Override
	public MeetingStatus getSession() {
		return joinInfo;
	}
}
