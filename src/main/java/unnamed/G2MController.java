/*
 * Drives a meeting's lifecycle and reports its events to an Android Handler as integer message
 * codes. endMeeting starts a background task that starts the voice service and marks the
 * in-session service bound. onVoiceServiceConnected marks the voice service bound. Whichever of
 * the two arrives second lets handleBind call joinSession, which registers a SessionListener with
 * the MeetingConnector. SessionListener callbacks forward events through handleMessage, and
 * joinSucceeded publishes the business card and connects voice. setInMeeting tears the session
 * down, and disposeSession stops the session services and wakes threads waiting in waitOnDispose2
 * on the shared class monitor.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.G2MService;
import com.seltaren.android.gotomeeting.IG2MController;
import com.seltaren.gotomeeting.models.IVoiceModel;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.concurrent.Semaphore;

/**
 * Meeting controller that joins, manages, and leaves meetings.
 * 
 */
public class G2MController extends Binder implements IG2MController, IVoiceModel.VoiceListener {
	/**
	 * Used only in joinSucceeded, to hand the application context to the notification controller.
	 */
	@Inject
	private Context context;
	/**
	 * Set by attachService and dereferenced in joinSucceeded and setInMeeting, so attachService
	 * must run before either of them.
	 */
	private G2MService service = null;
	/**
	 * While this is null, handleMessage drops every event; resumeMeeting sets it back to null.
	 */
	private Handler handler;
	private SessionListener sessionListener;
	private AudioModelListener audioInfoListener;
	private ReconnectListener reconnectListener;
	/**
	 * When true, join failure 2006 ends the session through sessionShutdown instead of posting
	 * 9010; joinFailed and reconnectAborted reset it to false.
	 */
	private boolean reconnecting = false;
	private Semaphore operationLock = new Semaphore(1);
	/**
	 * The two bind states are set from different callbacks, and a join starts only when both are
	 * BOUND.
	 */
	private BindState inSessionServiceState = BindState.NOT_BOUND;
	private BindState voiceServiceState = BindState.NOT_BOUND;
	/**
	 * Guarded by dismissedLock so that a dismissal and a reconnect completion cannot interleave;
	 * pauseMeeting clears it without that lock.
	 */
	private Boolean dismissed = false;
	private final Object dismissedLock = new Object();

	private MediaController mediaController = MediaControllerImpl.getInstance();
	private RosterModel roster = RosterModelImpl.getInstance();
	@Inject
	private MeetingFlow meetingFlow;

	@Inject
	private ShareControl shareControl;
	@Inject
	private IdentityProvider identityProvider;
	private VoiceRouter voiceRouter = VoiceRouterImpl.getInstance();
	private PollModel conferenceInfo = PollController.getInstance();  
	private RaiseHandController networkController = RaiseHandModel.getInstance();
	private IVoiceModel voiceModel = VoiceModel.getInstance();

	enum BindState {
		NOT_BOUND,
		BOUND,
	}

	/**
	 * Constructor - creates a Controller for use with Android G2M Service
	 */
	public G2MController() {
		// Registers this controller for voice callbacks, which is how onVoiceServiceConnected
		// arrives.
		voiceModel.setListener(this);
	}
	
	/**
	 * Checks if VoiceService and InSessionService are done binding.
	 * @throws Exception If any exceptions were thrown.
	 */
	private void handleBind() throws Exception {
		// Called after each bind step. The second step to finish finds both states BOUND and
		// triggers the join; the first one only logs.
		if(inSessionServiceState == BindState.BOUND && voiceServiceState == BindState.BOUND) {
			Log.d("InSessionService and VoiceService bound!");
			
			// This is only logged; joinSession still overwrites the field with a new listener.
			if(this.sessionListener != null) {
				Log.e("Unexpected: G2MController.handleBind() _sessionListener should be null");
			}
			joinSession();	
		}
		else if(inSessionServiceState == BindState.BOUND) {
			Log.d("InSessionService bound, waiting for VoiceService...");
		}
		else if(voiceServiceState == BindState.BOUND) {
			Log.d("VoiceService bound, waiting for InSessionService...;");
		}
		else {
			Log.e("Neither InSessionService or VoiceService was bound, but handleBind was called.");
		}
	}
	
	/**
	 * Join a meeting
	 * 
	 * @throws Exception If errors occur
	 */
	private void joinSession() throws Exception {
		MeetingConnector controller = MeetingConnector.getInstance();
		sessionListener = new SessionListener();
		controller.addListener(sessionListener);
		
		// When leaveSessionCheck is true, the existing session is left instead of a new one being
		// created, and the listener registered above still receives leftSession.
		if (controller.leaveSessionCheck()) {
			controller.leaveSession();
		} else {
			controller.createSession();

			// Services start after createSession and before connect is issued.
			startSessionServices();
			controller.connect();
		}
	}

	private void startSessionServices() {
		// Resets the orion id to 0, so joinSucceeded reads a fresh value rather than one left over
		// from an earlier session.
		MeetingInfoModelImpl.getInstance().getOrionId().setValue(0);
		roster.start();
		mediaController.start();
		voiceRouter.reset();
		conferenceInfo.start();
		// Webinars start Q&A, polls and the raise-hand model, while other meetings start chat;
		// stopSessionServices follows the same split.
		if (MeetingInfoModelImpl.getInstance().getMeetingDetails().isWebinar()) {
			QAndAService.getInstance().connect();
			WebinarPollService.getInstance().onStart();
			networkController.start();
		}
		else {
			ChatManager.getInstance().start();
		}

		MeetingInfoModelImpl.getInstance().init();
		AudioInfo2.getInstance().start();
	} 

	private void stopSessionServices() {
		// If the connector is not connected, nothing below runs, so the services stay up and the
		// connector instance is not released.
		if (MeetingConnector.getInstance().isConnected()) {
			mediaController.stop();
			roster.stop();
			// Meeting details are null-checked here but not in startSessionServices.
			if (MeetingInfoModelImpl.getInstance().getMeetingDetails() != null && MeetingInfoModelImpl.getInstance().getMeetingDetails().isWebinar()) {
				QAndAService.getInstance().disconnect();
				CanAskQuestionsModel.getInstance().unregister();
				WebinarPollService.getInstance().onStop();
				PollController.getInstance().reset();
				RaiseHandModel.getInstance().startListening();
			}
			else {
				ChatManager.getInstance().stop();
				ParticipantListModel.getInstance().clear();
			}
			MeetingInfoModelImpl.getInstance().dispose();
			SessionStateModel.getInstance().reset();
			BusinessCardGroupHolder.getInstance().clear();         
			BusinessCardGroupHolder.reset();
			SettingsHolder.getInstance().clear();
			SettingsHolder.reset();
			TimeSource.getInstance().stop();
			TimeSource.reset();
			// The connector singleton is released last, after every service above has been
			// stopped.
			MeetingConnector.releaseInstance();
		}

	}
	
	private void clearReconnectListener() {
		reconnectListener = null;
	}
	
	/**
	 * Removes the session listener, stops the session services and notifies waiting threads.
	 */
	private void disposeSession() {
		// Locks the class object, not the instance, so it pairs with waitOnDispose2 across all
		// controllers.
		synchronized(G2MController.class) {
			if(this.sessionListener != null) {
				MeetingConnector.getInstance().removeListener(sessionListener);
				sessionListener = null;
			}
			
			stopSessionServices();

			Log.d("G2MController.dispose() notifying it is done");
			// Wakes a thread blocked in waitOnDispose2 so it can recheck isConnected.
			G2MController.class.notifyAll();
		}
	}
	
	/**
	 * Waits up to 5 seconds for the data socket to be closed, which is done in the dispose call.  We wait
	 * for disconnect to ensure we are in sync with the backend.
	 */
	private void waitOnDispose2() {
		synchronized(G2MController.class) {
			Log.d("G2MController waiting for dispose...");
			// Counts one-second waits, up to five. wait releases the class monitor, so
			// disposeSession can run meanwhile. For example, a dispose at 2.3 s wakes the third
			// wait; seconds becomes 3, the connector reports disconnected, and the loop exits.
			int seconds = 0;
			try {
				// wait for notify from dispose
				while(seconds < 5 && MeetingConnector.getInstance().isConnected()) {
					G2MController.class.wait(1000);
					++seconds;
				}

				// Warns only when all five waits ran out and the connector is still connected.
				if(seconds == 5 && MeetingConnector.getInstance().isConnected()) {
					Log.w("G2MController.waitOnDispose() waited for " + 5 + " seconds and was never notified by dispose().");
				} 
			} catch(Exception e) {
				Log.error("G2MController waitOnDispose(): ", e);
			}
		}
	}

	@Override
	public void handleMessage(int messageCode, Object data) {
		if (handler != null) {
			// The message targets the current handler, and obj is filled only when data is
			// non-null.
			Message msg = Message.obtain(handler, messageCode);
			if (data != null)
				msg.obj = data;
			msg.sendToTarget();
		}
	}

	@Override
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void attachService(G2MService serv) {
		service = serv;
	}

	/**
	 * Binds the services in the background
	 */
	class ServiceBindTask extends AsyncTask {
		/** Attempts to bind VoiceService and InSessionService.
		 * @param params unused
		 * @return The error code if binding failed, null otherwise.
		 */
		protected Integer bindServices(Object... params) {
			// Stays null on success. It becomes 3 if the voice service fails to start, but binding
			// continues anyway, and an exception from handleBind then replaces it with 2.
			Integer result = null;
			
			if(!voiceModel.startService()) {
				Log.e("Unable to start VoiceService.\n");
				result = 3;
			}
			
			try {
				// The in-session state is marked BOUND directly, with no bind call, so the join
				// waits only on the voice service callback.
				inSessionServiceState = BindState.BOUND;
				handleBind();
			}
			catch(Exception e) {
				result = 2;
			}
			
			return result;
		}

		/** Handles error codes from bindServices.
		 * @param result Any error code as a result from bindServices.
		 */
		protected void reportResult(Integer result) {
			// Only error codes are posted to the handler; success posts nothing.
			if(result != null) {
				handleMessage(result, null);
			}
			super.onPostExecute(result);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// Runs bindServices off the main thread; onPostExecute then passes its Integer result
			// to reportResult.
			return bindServices(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			reportResult((Integer)result);
		}	
	}

	/**
	 * Constructing one starts a ConnectionDetector that reports back to this listener;
	 * finishReconnect shuts the detector down.
	 */
	class ReconnectListener implements ConnectionListener {
		ConnectionDetector worker = new ConnectionDetector(this);
		public ReconnectListener() { worker.start(); }
		
		/**
		 * Called once the connection is established again
		 */
		@Override
		public void connectionEstablished() {
			// Shares dismissedLock with dismissedFromSession. Once dismissed, no leave or message
			// 40 is sent.
			synchronized(dismissedLock) {
			try {
				if(!dismissed) {
					MeetingConnector.getInstance().leaveSession();
					handleMessage(40,null);
					Log.i("G2MController: connectionEstablished successfully ");
					finishReconnect();
				}
			} catch(Exception ex) {
				Log3.log("G2MController: Failed to reconnect ", ex);
			}
			}
		}
		
		void finishReconnect() {
			if(worker != null) {
				worker.shutdown();
				worker = null;
			}
			// Clears the controller's reference, so a later lostConnection can create a fresh
			// listener.
			clearReconnectListener();
		}
	}

	/**
	 * Listen for changes in currently active meeting
	 */
	class SessionListener extends ResumableTask {

		private void prepareAudio() {
			// Starts the time source that stopSessionServices later stops and resets.
			TimeSource.getInstance().start();
			
			SessionController sstt = SharedSettingsPublisher.getInstance();
			
			// When the session state is active, the shared-settings publisher is started and
			// stopped at once. In either case it then receives the current roster.
			if (SessionStateModel.getInstance().isActive()) {
				sstt.start();
				sstt.stop();
			}
			
			sstt.setRoster(roster.getRoster());
		}

		/**
		 * Called when the session was joined
		 */
		@Override
		public void joinSucceeded() {
			try {
				if(audioInfoListener != null) {
					Log.e("Unexpected: _audioInfoListener should be null");
				}

				SessionInfoCache sessInfo = SessionInfoCache.getInstance();
				MeetingInfoModel sessionInfo = MeetingInfoModelImpl.getInstance();
				Long orionId = sessionInfo.getOrionId().getValue();
				String rosterUrl = sessionInfo.getRosterUrl();

				String rosterUser = sessionInfo.getMeetingDetails().getUser().toString();
				String meetingSessionName = sessInfo.getSessionName();
				sessionInfo.getAuthUser();

				/*** 
				 * Add Attendee Info
				 */
				
				String meetingDisplayName = meetingSessionName;
				// The organizer's display name replaces the session name when the roster user owns
				// the meeting.
				if(MeetingStarter.isMeetingOwnedByOrganizer(rosterUser)) {
					meetingDisplayName = identityProvider.getDisplayName();
				}

				// The attendee join is asynchronous, and its callback only logs the status code.
				SessionService.getInstance().joinSession(rosterUser, orionId, DeviceIdGenerator.getDeviceId(),
						sessInfo.getStatus(), sessInfo.getSessionId(),
						meetingDisplayName, sessionInfo.getMeetingDetails().isWebinar(), rosterUrl,
						NetworkInformation.getInstance().getNetworkType(),
						new ResponseCallback() {
							@Override
							public void onResult(int statusCode, Object data) {
								Log.d("addAttendeeInfo result: " + statusCode); 
							}
						});

				
				prepareAudio();

				// Publishes this participant's business card from session and voice data.
				leaveMeeting();

				if (SessionStateModel.getInstance().isActive()) {
					if(identityProvider.getUser().isOrganizer()) 
						shareControl.enable();
					else 
						shareControl.disable();
				}
				// Registered after the join, and removed again in setInMeeting.
				audioInfoListener = new AudioModelListener();
				AudioInfo2.getInstance().addListener(audioInfoListener);
				voiceModel.connect();
				NotificationController.getInstance(context.getApplicationContext()).setState(NotificationController.NotificationState.INSESSION);
				service.startForegroundNotification();
				// Message 4 is posted only when every step above succeeds; any exception is logged
				// and skips it.
				handleMessage(4, null);	
			} catch (Exception ex) {
				Log3.log("G2MController.joinSucceeded()", ex);
			}
		}

		/**
		 * Ends the meeting after the session was shut down
		 */
		@Override
		public void sessionShutdown() {
			ConferenceStatusStore.getInstance().setExitReason(ConferenceStatusModel.SessionExitReason.SESSION_SHUTDOWN);
			G2MApplication.launcherActivity.finishMeeting(0);
		}

		/**
		 * Respond to join failure
		 */
		@Override
		public void joinFailed(int errCode) {

			// Known codes post a mapped message first, and the raw errCode is always posted
			// afterwards. For example, 2008 posts 9011 and then 2008, while an unlisted code posts
			// only itself.
			switch (errCode) {
			case 0:
				handleMessage(9009, null);
				break;
			case 2006:
				if(reconnecting) {
					reconnecting = false;
					sessionShutdown();
				}
				else {
					handleMessage(9010, null);
				}
				break;
			case 2008:
				handleMessage(9011, null);
				break;
			case 2025:
				handleMessage(9012, null);
				break;
			case 6009:
				handleMessage(9006, null);
				break;
			case 6011:
				handleMessage(9007, null);
				break;
			case 6016:
				ConferenceStatusStore.getInstance().setExitReason(ConferenceStatusModel.SessionExitReason.DISMISSED);                 
				G2MApplication.launcherActivity.finishMeeting(0);                 
				break;
			}
			handleMessage(errCode, null);
		}

		/**
		 * Process status on channel
		 */
		@Override
		public void channelAdvertised(int changeId, int transactionId, int entityId, String channelUrl) {
			Log.i("Inside channelAdvertised() of Session Listener ");
		}

		/**
		 * Group members
		 */
		@Override
		public void groupMembers() {
			Log.i("Inside groupMembers() of Session Listener ");			
		}

		/**
		 * Process status on anchor
		 */
		@Override
		public void anchorChanged() {
			Log.i("Inside anchorChanged() of Session Listener ");
		}

		/**
		 * Process received message
		 */
		@Override
		public void onMessageReceived(ChatSender chat) {
			handleMessage(16, chat);
		}

		/**
		 * Process sent message
		 */
		@Override
		public void onMessageSent(ChatSender chat) {
			handleMessage(17, chat);
		}

		/**
		 * Forwards a status change of the session
		 */
		@Override
		public void sessionStatusChanged(int status) {
			handleMessage(11, Integer.valueOf(status));
		}

		/**
		 * Starts reconnecting when the connection to the server was lost
		 */
		@Override
		public synchronized void lostConnection() {
			if(reconnectListener == null ) {
				handleMessage(22, null);
				reconnectListener = new ReconnectListener();
			} else { 
				Log.e("G2MController: lostConnection() has been called more than once.");
			}
		}

		/**
		 * Respond to leaving a meeting
		 */
		@Override
		public void leftSession() {
			Log.i("Inside leftSession() of Session listener :session left cleanly");
			// Disposal after a clean leave happens here, including after the
			// MeetingConnector.leave call in setInMeeting.
			disposeSession();
		}		

		/**
		 * Respond to dismiss in a meeting
		 */
		@Override
		public void dismissedFromSession() {
			synchronized(dismissedLock) {
				dismissed = true;
				ConferenceStatusStore.getInstance().setExitReason(ConferenceStatusModel.SessionExitReason.DISMISSED);                 
				G2MApplication.launcherActivity.finishMeeting(0);                  
			}
		}

		/**
		 * Respond to a reconnect with no success
		 */
		@Override
		public void reconnectionFailed() {
			ConferenceStatusStore.getInstance().setExitReason(ConferenceStatusModel.SessionExitReason.RECONNECTION_FAILED);                 
			G2MApplication.launcherActivity.finishMeeting(0);                  
		}

		/**
		 * Reports the start of a reconnect
		 */
		@Override
		public void reconnectStarted() {
			handleMessage(27, null);
		}

		@Override
		public void reconnectAborted() {
			reconnecting = false;			
		}
		
		@Override
		public void reconnectEnded() {
			handleMessage(28, null);
		}		
	}
	
	class AudioModelListener implements AudioInfoModel.PhoneAudioCallback {

		@Override
		public void changed() {
			try {
				IVoiceModel.AudioMode mode = voiceModel.getAudioMode();
				IVoiceModel.ConnectionState state = voiceModel.getConnectionState();
				// In VOIP mode with VOIP disabled, an active or pending voice connection is
				// disconnected.
				if ((state == IVoiceModel.ConnectionState.CONNECTED || state == IVoiceModel.ConnectionState.CONNECTING)) {
					if (mode == IVoiceModel.AudioMode.VOIP && !AudioInfo2.getInstance().isVoipEnabled()) {
						voiceModel.disconnectVoip();
					} else if (mode == IVoiceModel.AudioMode.PSTN && !AudioInfo2.getInstance().isPstnEnabled()) {
					}
					
				}
				
				// The state is read again, so a disconnect made just above leads straight to
				// connect.
				if(voiceModel.getConnectionState() == IVoiceModel.ConnectionState.DISCONNECTED) {
					voiceModel.connect();
				}
			} 
			catch (Exception ex) {
				Log3.log("AudioModelListener.changed()", ex);
			}
						
		}		
	}

	@Override
	public void onVoiceServiceConnected() {
		try {
			// The call-state handler is registered before handleBind, so it is in place when the
			// join starts.
			voiceServiceState = BindState.BOUND;
			VoiceCallStateHandler.getInstance().register(); 
			handleBind();

		} catch (Exception e) {
			Log3.log("_voipServiceConnection.onServiceConnected() failed", e);
		}
	}
	

	@Override
	public void onCallStateChanged(boolean onVoip) {}

	@Override
	public void onMuteStateChanged(boolean isMuted, boolean pusht) {}

	@Override
	public void onAudioConnectionChanged() {
		// Republishes the business card so it carries the new voice connection ids and type.
		leaveMeeting();
	}
	
	/**
	 * Tears the meeting down. It stops the notification and current flow, drops VOIP, detaches the
	 * audio and reconnect listeners, and then disposes or leaves.
	 */
	@Override
	public void setInMeeting(boolean showTermination) {

		Log.d("G2MController.leaveMeeting()");

		service.stopForegroundNotification();
		meetingFlow.getCurrentFlow().finish();

		Log.d("G2MController: call to disconnectVoIP ");
		voiceModel.disconnectVoip();

		if(audioInfoListener != null) {
			AudioInfo2.getInstance().removeListener(audioInfoListener);
			audioInfoListener = null;
		}
		if (reconnectListener != null) {
			reconnectListener.finishReconnect();
		}

		// Sharing is stopped only when the roster holds exactly one participant.
		if(shareControl.getActiveShare() != null && roster.getParticipants().size() == 1) {
			shareControl.stopSharing(); 
		}

		// Leave the channel and dispose connection
		if(showTermination || !MeetingConnector.getInstance().isConnected()) {
			// Disposes at once when termination is shown or the connector is already disconnected.
			// Otherwise the leave request goes out, and disposal follows through leftSession.
			disposeSession(); 
		} 
		else {
			MeetingConnector.getInstance().leave();
		}

		// The in-session state is reset without an unbind call, while the voice service is unbound
		// explicitly.
		if(inSessionServiceState == BindState.BOUND) {
			inSessionServiceState = BindState.NOT_BOUND;
		}

		if(voiceServiceState == BindState.BOUND) {
			voiceModel.unbindService();
			voiceServiceState = BindState.NOT_BOUND;
		}

		voiceRouter.start();
		VoiceCallStateHandler.getInstance().unregister();
		AudioInfo2.getInstance().stop();
	}

	@Override
	public void onVoipConnectStarted() {}

	@Override
	public void onVoipConnectFinished() {}

	@Override
	public synchronized void pauseMeeting() {
		// Clears the dismissal flag, then blocks up to about five seconds for a pending dispose to
		// finish.
		dismissed = false;
		waitOnDispose2();
		// A connector that is still connected after the wait causes the locale to be reapplied and
		// the process to be killed.
		if(MeetingConnector.getInstance().isConnected()) {	
			Log.error(new RuntimeException("G2MController.join() - Called while session already exists."));
			LocaleManager.reapplyLocale();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		G2MLog.flush();		
	}

	@Override
	public void resumeMeeting() {
		// Clears the handler, so events are dropped until setHandler is called again.
		handler = null;   
	}

	@Override
	public void leaveMeeting() {
		try {
			ChannelManager channel = MeetingConnector.getInstance().getSession();
			SessionInfoCache sessionInfo = SessionInfoCache.getInstance();
			BusinessCardManager manager = BusinessCardGroupHolder.getInstance();
			BusinessCard card = (BusinessCard)manager.getOwnCard();

			card.setGuid(sessionInfo.getSessionId());
			card.email = sessionInfo.getSessionName();
			card.setName(channel.getName());
			card.setRole(channel.getRole());
			String userId = MeetingInfoModelImpl.getInstance().getUserId();
			// An empty user id becomes 0. A non-numeric one throws NumberFormatException, which
			// the IOException catch below does not handle.
			card.setUserId(TextUtils.isEmpty(userId) ? 0 : Integer.parseInt(userId));
			
			IVoiceModel voiceModel = VoiceModel.getInstance();
			Log.e("DIALER publishBusinessCard voip: " + voiceModel.getVoipConnectionId() + " pstn: " + voiceModel.getPstnConnectionId() + " type: " + voiceModel.getConnectionType());
			card.voipConnId = voiceModel.getVoipConnectionId();
			card.pstnConnId  = voiceModel.getPstnConnectionId();
			Log.d("VoiceModel: updating businesscard with mode: " + voiceModel.getConnectionType());
			card.connType = voiceModel.getConnectionType();
			card.audioKey = MeetingInfoModelImpl.getInstance().getAudioInfo().getAudioPin();
			manager.publishCard();

		} catch(IOException e) {
			// Wraps a publish IOException as a RuntimeException; joinSucceeded catches it, while
			// onAudioConnectionChanged lets it propagate.
			throw new RuntimeException("G2MModel.publishMyBusinessCard()", e);
		}
	}

	@Override
	public void endMeeting() {
		// Each call starts a new bind task, which leads to a join once the voice service also
		// reports connected.
		new ServiceBindTask().execute();
	}
}
