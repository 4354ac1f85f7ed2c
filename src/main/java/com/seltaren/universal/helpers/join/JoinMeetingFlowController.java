/*
 * Drives a meeting join. joinMeeting waits briefly for the app controller, stamps device, phone
 * and IP details onto the shared flow session, and hands that session to the join service with a
 * fresh response listener. Each attempt has its own JoinMeetingResponseListener. Starting a new
 * attempt, pausing or resetting cancels the current listener so its late replies are dropped, and
 * resuming un-cancels it. Replies lead to role setup and service start on success, or go to the
 * flow listeners, the poll-failure listeners and the app controller's handler on failure.
 */
package com.seltaren.universal.helpers.join;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.universal.helpers.MCSConnector;
import com.seltaren.universal.helpers.ParticipantDB;
import com.seltaren.universal.helpers.VersionCheck;
import com.seltaren.universal.miscellaneous.IG2MController;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.models.AudioModel;
import com.seltaren.universal.models.IInSessionModel;
import com.seltaren.universal.models.IOrganizerModel;
import com.seltaren.universal.models.InSessionModel;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.services.IJoinSessionService;
import com.seltaren.universal.services.IServiceResponseListener;
import com.seltaren.universal.telemetry.JoinFlowEventBuilder;
import com.seltaren.universal.ui.helpers.PreSessionHelper;
import com.seltaren.universal.ui.helpers.StartAndEndMeetingUtil;
import com.seltaren.universal.ui.helpers.UIOperation;
import com.seltaren.universal.util.DeviceID;
import com.seltaren.universal.util.ListenersManager;
import com.seltaren.universal.util.NetworkInformation;
import com.google.inject.Inject;

final class JoinMeetingFlowController implements IJoinMeetingFlowController
{
	/**
	 * Fires off relevant events that are advertised to external parties
	 */
	private class JoinMeetingResponseListener implements IServiceResponseListener
	{
		/**
		 * Set by cancelJoin and cleared by uncancelJoin. While it is true, each reply sends a
		 * user-canceled failure report and is then dropped, so a canceled attempt reports once per
		 * reply it still receives.
		 */
		private boolean _canceled = false;
		
		public void cancelJoin()
		{
			_canceled = true;
		}
		
		@Override
		public void processResponse(int status, Object response)
		{
			if (_canceled)
			{
				JoinFlowEventBuilder joinBuilder = G2MApplication.getApplication().getJoinFlowEventBuilder();
	            if (joinBuilder != null)
	            {
	                joinBuilder.sendJoinFailureReport(IG2MController.USER_CANCELED_JOIN);
	            }
			}
			
			
			// Nothing more is done for a canceled attempt, or once the app is already in the
			// waiting room or post-meeting state.
			if(_canceled ||
					G2MApplication.getApplicationState() == G2MApplication.EnumApplicationState.WaitingRoom || 
           			G2MApplication.getApplicationState() == G2MApplication.EnumApplicationState.PostMeeting)
           		return;
           
			// A not-started status still initializes the audio model here. It then falls through
			// to the failure path below, where it is logged and dispatched but gets no failure
			// report.
			if(status == IG2MController.SESSION_STATUS_NOT_STARTED ||
					status == IG2MController.SESSION_STATUS_STARTED)
			{
				AudioModel audioModel = AudioModel.getInstance();
				audioModel.init();
				
				if(status == IG2MController.SESSION_STATUS_STARTED)
				{
					IInSessionModel model = InSessionModel.getInSessionModel();
					   
					 // The organizer role is chosen when the meeting id in MeetingModel belongs to
					 // the logged-in organizer. The user name is then replaced by the meeting's
					 // organizer name in both MeetingModel and ParticipantDB.
					 if(StartAndEndMeetingUtil.meetingBelongsToLoggedInOrganizer(MeetingModel.getInstance().getMeetingInfo().getMeetingId().toString()))
					 {
					  
						 model.setUserRole(IInSessionModel.UserRole.ORGANIZER);
					     // for ALL organizer/alternate organizer, current user name should be organizer name
						 String currentUser = MeetingModel.getInstance().getMeetingInfo().getOrganizerName();
					     MeetingModel.getInstance().setUserName(currentUser);
					     ParticipantDB.getParticipantDB().setMyName(currentUser);
					 }
					 else 
					 {
					  
						 // Set the current user role as Attendee.
					  model.setUserRole(IInSessionModel.UserRole.ATTENDEE);
					 }
					
					IG2MController g2mController = G2MApplication.getG2MController();
					g2mController.startServices();

					return;// Successfully logged in
				}
			}

			Log.debug("G2MController: Error when joining session. Status: " + status);

			if (status != IG2MController.SESSION_STATUS_NOT_STARTED)
			{
				JoinFlowEventBuilder joinBuilder = G2MApplication.getApplication().getJoinFlowEventBuilder();
	            if (joinBuilder != null)
	            {
	                joinBuilder.sendJoinFailureReport(status);
	            }
			}
			
			// There was some type of failure
			if (status == IG2MController.BROKER_CONNECT_FAILED)
			{
				// A broker connect failure reaches the app handler only while the app is still
				// joining, but the poll-failure listeners are told every time.
				if (G2MApplication.getApplicationState() == G2MApplication.EnumApplicationState.Joining)
					G2MApplication.getG2MController().sendMessageToHandler(status, null);
				notifyPollFailureListeners();
			}
			else
			{
				// Any other status goes first to each flow listener's unableToProcess and then to
				// the app controller's handler.
				handleMessage(status);
				G2MApplication.getG2MController().sendMessageToHandler(status, null);
			}
		}
		
		public void uncancelJoin()
		{
			_canceled = false;
		}
	}

	/**
	 * Guards access to _joinMeetingResponseListener in joinSession, resetJoinProcess, pausePolling
	 * and resumePolling.
	 */
	private final Object _joinMeetingResponseListenerLock = new Object();
	@Inject
	IJoinMeetingFlowSession _joinMeetingFlowSession;
	/**
	 * The listener for the attempt in flight. It is null before the first join and after
	 * resetJoinProcess, and it is read and replaced only under _joinMeetingResponseListenerLock.
	 */
	private JoinMeetingResponseListener _joinMeetingResponseListener;
	private ListenersManager<IJoinMeetingFlowListener> _joinMeetingFlowListeners = new ListenersManager<IJoinMeetingFlowListener>();
	private ListenersManager<IJoinPollFailedListener> _joinPollFailedListeners = new ListenersManager<IJoinPollFailedListener>();
	@Inject
	private IJoinSessionService _joinSessionService;

	@Inject
	private IOrganizerModel _organizerModel;

	/**
	 * Joins a session
	 */
	private void joinSession()
	{
		// The previous listener is canceled before the new one is installed, so replies for the
		// older attempt are ignored and only the newest join drives state.
		synchronized (_joinMeetingResponseListenerLock)
		{
			if (_joinMeetingResponseListener != null)
			{
				_joinMeetingResponseListener.cancelJoin();
			}
			
			_joinMeetingResponseListener = new JoinMeetingResponseListener();
			
			_joinSessionService.join(_joinMeetingFlowSession, _joinMeetingResponseListener);
		}
	}

	private void notifyPollFailureListeners()
	{
		synchronized (_joinPollFailedListeners)
		{
			for (IJoinPollFailedListener listener : _joinPollFailedListeners)
			{
				if(listener != null)
				{
					listener.onBrokerConnectFailed();
				}
			}
		}
	}

	@Override
	public IJoinMeetingFlowSession getFlowSession()
	{
		return _joinMeetingFlowSession;
	}

	public void handleMessage(final Integer status)
	{

		synchronized (_joinMeetingFlowListeners)
		{
			for (IJoinMeetingFlowListener unknownslistener : _joinMeetingFlowListeners)
			{
				if (unknownslistener != null)
				{
					unknownslistener.unableToProcess(status);
				}
			}
		}
	}

	@Override
	public boolean isPolling()
	{
		return _joinSessionService.isPolling();
	}

	@Override
	public void joinMeeting()
	{
		 
		
		IG2MController g2mController = G2MApplication.getG2MController();
		
		// The UI switches to joining before the controller check, so the abort branch below has to
		// switch it back to pre-session.
		G2MApplication.getApplication().doOperation(UIOperation.JOINING_SESSION);
		if(g2mController == null)
		{
			Log.debug("G2MController is null!");
			// Waits up to five seconds on the application object's monitor, or less if that
			// monitor is notified. An interrupt is only printed, and the controller is read again
			// either way.
			synchronized (G2MApplication.getApplication())
			{
				try
				{
					G2MApplication.getApplication().wait(5000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			g2mController = G2MApplication.getG2MController();
		}
		
		// On abort, the meeting model is disposed, the UI returns to pre-session, the progress
		// dialog closes, and no join request is sent.
		if(g2mController == null)
		{
			Log.debug("G2MController is STILL null, abort join");
			MeetingModel.getInstance().dispose();
			G2MApplication.getApplication().doOperation(UIOperation.PRE_SESSION);
			PreSessionHelper.dismissProgressDialog();
		}
		else
		{
			
			g2mController.intializationForJoinMeeting();
						

			Log.debug("******************* JoinMeetingFlowSession ************************** " + "\n  Meeting ID : "
					+ _joinMeetingFlowSession.getMeetingId() + "\nWebinarKey : " + _joinMeetingFlowSession.getWebinarKey() + "\nEmail : "
					+ _joinMeetingFlowSession.getEmail() + "\nFirst Name : " + _joinMeetingFlowSession.getFirstName() + "\nLast Name : "
					+ _joinMeetingFlowSession.getLastName() + "\n********************************************************************\n");

			// Device id, phone signature and current IP are refreshed on every joinMeeting call.
			// rejoinMeeting skips this step and reuses the values set last.
			_joinMeetingFlowSession.setMachineId(DeviceID.getDeviceID());
			_joinMeetingFlowSession.setPhoneInfo(VersionCheck.getInstance().getPhoneSignature());

			_joinMeetingFlowSession.setSourceIp(NetworkInformation.getInstance().getIPAddress());

			joinSession();
 
		}

	}

	@Override
	public void pausePolling()
	{
		// The current attempt is marked canceled before the service pauses, so a reply already
		// under way is dropped. resumePolling reverses both steps in the same order.
		synchronized (_joinMeetingResponseListenerLock)
		{
			if (_joinMeetingResponseListener != null)
				_joinMeetingResponseListener.cancelJoin();
		}
		_joinSessionService.pausePolling();
	}

	@Override
	public void registerJoinMeetingFlowListener(IJoinMeetingFlowListener listener)
	{
		_joinMeetingFlowListeners.registerListener(listener);
	}

	@Override
	public void registerJoinPollFailedListener(IJoinPollFailedListener listener)
	{
		_joinPollFailedListeners.registerListener(listener);
	}

	@Override
	public void rejoinMeeting()
	{
		joinSession();
	}

	@Override
	public void resetJoinProcess()
	{
		synchronized (_joinMeetingResponseListenerLock)
		{
			// Acts only while an attempt exists, and nulling the field makes a second call do
			// nothing. The listener is canceled first so replies arriving during teardown are
			// ignored. Then the UI returns to pre-session, session and meeting data are cleared,
			// and any live MCS session is left.
			if (_joinMeetingResponseListener != null)
			{
				_joinMeetingResponseListener.cancelJoin();
				_joinMeetingResponseListener = null;
				
				G2MApplication.getApplication().doOperation(UIOperation.PRE_SESSION);

				_joinMeetingFlowSession.invalidate();
				MeetingModel.getInstance().invalidate();
				if (MCSConnector.getInstance().sessionExists())
				{
					Log.debug("leaving..............");
					MCSConnector.getInstance().leave();
				}
			}
		}
	}

	@Override
	public void resumePolling()
	{
		synchronized (_joinMeetingResponseListenerLock)
		{
			if (_joinMeetingResponseListener != null)
				_joinMeetingResponseListener.uncancelJoin();
		}
		_joinSessionService.resumePolling();

	}

	@Override
	public void unregisterJoinPollFailedListener(IJoinPollFailedListener listener)
	{
		_joinPollFailedListeners.unregisterListener(listener);

	}

}
