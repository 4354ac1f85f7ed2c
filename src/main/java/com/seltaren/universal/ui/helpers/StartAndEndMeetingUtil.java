package com.seltaren.universal.ui.helpers;

import android.content.Context;
import android.text.TextUtils;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.sharedlib.shared.ExceptionLogger;
import com.seltaren.universal.helpers.ParticipantDB;
import com.seltaren.universal.helpers.join.IJoinMeetingFlowController;
import com.seltaren.universal.helpers.join.IJoinMeetingFlowSession;
import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.models.AudioModel;
import com.seltaren.universal.models.IInSessionModel;
import com.seltaren.universal.models.IMeetingModel;
import com.seltaren.universal.models.IOrganizerModel;
import com.seltaren.universal.models.InSessionModel;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.services.IServiceResponseListener;
import com.seltaren.universal.services.MeetingService;
import com.seltaren.universal.telemetry.JoinFlowEventBuilder;
import com.google.inject.Inject;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public class StartAndEndMeetingUtil{
	/**
	 * Static fields are filled by static injection; until that has run, they are null.
	 */
	@Inject
	private static IOrganizerModel _organizerModel;
	@Inject
	private static IJoinMeetingFlowController _joinMeetingFlowController;
	@Inject
	private static Context _context;
	
	/**
	 * Replaced on every wait; the listener counts down whichever latch is current at callback
	 * time.
	 */
	private static CountDownLatch _blockLatch;
	
	//Id of the meeting currently being started
	private static String _meetingId;
	
	private static class EndMeetingListener implements IServiceResponseListener{
		@Override
		public void processResponse(int responseCode, Object responseData) {
			_organizerModel.onEndMeetingUpdated(responseCode);
		}
	}

	private static class StartMeetingListener implements IServiceResponseListener{
		@Override
		public void processResponse(int responseCode, Object responseData) {
			// Codes: 1 success, 5 already in session, 21 another session in progress, 3 expired or
			// missing, 2 unrecoverable, 0 auth token expired. Any other code is reported as 2.
			switch( responseCode ){
				case IServiceResponseListener.OK:
					final JoinFlowEventBuilder joinFlowEventBuilder = G2MApplication.getApplication().getJoinFlowEventBuilder();
					if( joinFlowEventBuilder != null ) {
						joinFlowEventBuilder.setUserStartedMeeting(true);
					}
					
					//publish the start request was a success
					_organizerModel.onStartMeetingUpdated( IServiceResponseListener.OK );
					
					//Set the in session settings
					IInSessionModel inSessionModel = InSessionModel.getInSessionModel();
					// Session state is reset before the role is set, so the reset cannot wipe the
					// organizer role.
					inSessionModel.reInitialize();
					inSessionModel.setUserRole(IInSessionModel.UserRole.ORGANIZER);	
					
					//Set the user attributes to join the started meeting (a meet-now id is known only from the answer)
					_meetingId = MeetingModel.getInstance().getMeetingId();
					setOrganizerMeetingParameters(true);
					
					// Set up this meeting as an organizer meeting
					MeetingModel.getInstance().setUserName(MeetingModel.getInstance().getMeetingInfo().getOrganizerName());
					
					//we need to initialize the audio model
					AudioModel.getInstance().init();
					G2MApplication.getG2MController().startServices();
					break;
				
				// meeting already in session
				case IServiceResponseListener.MEETING_ALREADY_IN_PROGRESS:
					// Joining a meeting that is already running makes this user not the first
					// organizer.
					setOrganizerMeetingParameters(false);
					joinMeetingAsOrganizer();
					break;
					
				// refresh the organizer list to update the current organizer state
				// if they have a meeting, we could get back meeting in session or meeting ready back
				case IServiceResponseListener.OTHER_SESSION_ALREADY_IN_PROGRESS:				
					// The outcome waits for the refreshed list; the listener removes itself after
					// one update.
					_organizerModel.registerListener(_refreshMeetingsListener);
					_organizerModel.refreshMyMeetingsList();
					Log.debug("Start Meeting: Other session (either a g2m or a webinar) already in progress");
					break;
					
				case IServiceResponseListener.MEETING_DOES_NOT_EXIST:
					_organizerModel.onStartMeetingUpdated( IServiceResponseListener.MEETING_DOES_NOT_EXIST );
					Log.debug("Start Meeting : Meeting expired or does not exist");
					break;
					
				case IServiceResponseListener.UNRECOVERABLE_ERROR:
					_organizerModel.onStartMeetingUpdated( IServiceResponseListener.UNRECOVERABLE_ERROR );
					Log.debug("View My Meetings: UNRECOVERABLE_ERROR");
					break;
				
				// auth token expired
				case IServiceResponseListener.AUTHORIZATION_FAILED:
					_organizerModel.onStartMeetingUpdated( IServiceResponseListener.AUTHORIZATION_FAILED );
					// The expiry is reported before logout, so listeners see code 0 first.
					_organizerModel.logoutOrganizer();
					Log.debug("Start Meeting: Auth token expired");
					break;
					
				// unexpected response code
				default :
					_organizerModel.onStartMeetingUpdated( IServiceResponseListener.UNRECOVERABLE_ERROR );
					Log.debug("Start Meeting: Unexpected Response Code");
					break;
			}
		}
	}
	
	private static void setOrganizerMeetingParameters(boolean isFirstOrganizer){
				
		InSessionModel.getInSessionModel().setIsFirstOrganizer(isFirstOrganizer);
		
		IJoinMeetingFlowSession joinMeetingFlowSession = _joinMeetingFlowController.getFlowSession();
		// Both user name and email must be non-null; split, substring and trim would throw
		// otherwise.
		String userName = G2MSharedPreferences.getUserName();
		String userEmail = G2MSharedPreferences.getUserEmail();
		
		//Set the join meeting information
		joinMeetingFlowSession.setMeetingId(_meetingId);
		// Example: "Ada Lovelace King" gives first "Ada" and last "Lovelace King". A single word
		// gives an empty last name.
		String firstName = userName.split(" ")[0];
		String lastName = userName.substring(firstName.length()).trim();
		joinMeetingFlowSession.setFirstName(firstName);
		joinMeetingFlowSession.setLastName(lastName);
		joinMeetingFlowSession.setEmail(userEmail);
		joinMeetingFlowSession.setIsMyMeeting(true);

		IMeetingModel meetingModel = MeetingModel.getInstance();
		meetingModel.setUserName(userName);
		meetingModel.setUserEmail(userEmail);
		
		//set the participants information, its about to join the meeting
		ParticipantDB participantDB = ParticipantDB.getParticipantDB();
		participantDB.setMyName(userName.trim());
		participantDB.setMyEmail(userEmail.trim());		
	}
	
	public static void joinMeetingAsOrganizer(){
		Log.error("** JOIN FLOWS ** 5. StartAndEndMeetingUtil joinMeeting() call");
		_joinMeetingFlowController.joinMeeting();
	}
	
	/**
	 * The following functions are used to start an already scheduled meeting
	 * or to end a meeting, ie. back to ready state
	 * @param meetingId id of the meeting to start
	 */
	public static void startMeeting(String meetingId){
		try{
			// Stored before the request, because the listener and the meeting-list refresh read it
			// when the response arrives.
			_meetingId = meetingId;
			MeetingService.getInstance().startMeeting(meetingId, new StartMeetingListener());
		} catch(IllegalArgumentException e){
			ExceptionLogger.log("Unable to start meeting.", e);
		}
	}
	
	public static void startImromptuMeeting(){	
		// The new meeting's id comes with the answer; until then no earlier id may stand for it.
		_meetingId = null;
		MeetingService.getInstance().createImpromptuMeeting(_context.getString(R.string.MeetNow), new StartMeetingListener());
	}
	
	public static void endMeeting(String meetingId){
		try{
			MeetingService.getInstance().endMeeting(meetingId, new EndMeetingListener());
		} catch(IllegalArgumentException e){
			ExceptionLogger.log("Unable to end meeting.", e);
		}
	}

	private static IOrganizerModel.IMyMeetingsListener _refreshMeetingsListener = new IOrganizerModel.IMyMeetingsListener(){
		@Override
		public void onMyMeetingsUpdated() {
			// Removed first so this callback acts only once per refresh.
			_organizerModel.unregisterListener(this);
			List<MyMeetingsItem> listOfMeetings = _organizerModel.getListOfMeetings();
			// Only the first in-session meeting decides: 1 and join if it is the one being
			// started, 6 if it is another.
			for (MyMeetingsItem item : listOfMeetings) {
				// iterate through the items and find the one in session
				if(item.getMeetingInfo().isInSession()) {  
					// check whether this item is supposed to be started or not
					if (item.getMeetingInfo().getMeetingId().toString().equals(_meetingId)) {
						_organizerModel.onStartMeetingUpdated(IServiceResponseListener.OK);
						setOrganizerMeetingParameters(false);
						joinMeetingAsOrganizer();
					} else {
						_organizerModel.onStartMeetingUpdated(IServiceResponseListener.OTHER_MEETING_ALREADY_IN_PROGRESS);
					}
					return;
				}
			}
			// no meeting in session was found
			_organizerModel.onStartMeetingUpdated(IServiceResponseListener.OTHER_WEBINAR_ALREADY_IN_PROGRESS);
		};
		
		@Override
		public void onMyMeetingsUpdateFailed() {
			// General error 
			_organizerModel.onStartMeetingUpdated(6);
			_organizerModel.unregisterListener(this);
		};
		
	};
	/**
	 * This is for checking if the meeting belongs to a logged in organizer. We need
	 * this for organizer meetings, if the desired meeting is not in the storedList() 
	 * then, it may not belong to an organizer.
	 * 
	 * @param meetingId id of the meeting to check
	 * @return true if the meeting is in the logged in organizer's meeting list
	 */
	public static synchronized boolean meetingBelongsToLoggedInOrganizer(String meetingId){
		// Null or empty ids return false without touching the organizer model.
		if(TextUtils.isEmpty(meetingId))
			return false;
		
		// No one has logged in yet, return false
		// so there is no need to wait and check
		if(!_organizerModel.isLoggedIn()) {
			return false;
		}
		
		List<MyMeetingsItem> listOfMeetings = _organizerModel.getListOfMeetings();
		// In the hallway a refresh is forced even when a list exists, so the check uses fresh
		// data.
		if(listOfMeetings == null || G2MApplication.getApplicationState() == G2MApplication.EnumApplicationState.Hallway){
			// possible that this method gets called too soon 
			// lets give some time for the first update to happen 
			// - wait until the listener returns and unlock the latch
			_blockLatch = new CountDownLatch(1); 
			// Registered before the refresh starts, so an update that arrives during
			// refreshMyMeetingsList is not missed.
			_organizerModel.registerListener(new IOrganizerModel.IMyMeetingsListener() {
				@Override
				public void onMyMeetingsUpdated() {
					_blockLatch.countDown();
					_organizerModel.unregisterListener(this);
				}
				
				@Override
				public void onMyMeetingsUpdateFailed() {
					_blockLatch.countDown();
					_organizerModel.unregisterListener(this);
				}
			});
			_organizerModel.refreshMyMeetingsList();
			
			_organizerModel.getListOfMeetings();
			
			try {
				// Blocks the calling thread, with no timeout, until either callback counts down.
				// While it waits, the method's lock is held.
				_blockLatch.await();
			} catch (InterruptedException e) {
				Log.error("Could not successfully determine if meeting ["+meetingId+"] belongs to organizer");
				return false;
			}
			listOfMeetings = _organizerModel.getListOfMeetings();
			if(listOfMeetings == null){
				Log.error("Could not successfully determine if meeting ["+meetingId+"] belongs to organizer");
				return false;
			}
		}
		// Throws NumberFormatException for ids that are not numeric. Comparing as numbers lets
		// "007" match 7.
		Long meetingIdValue = Long.parseLong(meetingId);
		for(MyMeetingsItem item : listOfMeetings){
			if( meetingIdValue.longValue() == item.getMeetingInfo().getMeetingId().longValue()){
				return true;
			}
		}
		return false;
	}
}
