/*
 * Runs a webinar join as a chain of asynchronous service calls, each of which re-enters
 * joinWebinar when it succeeds. joinWebinar inspects the JoinWebinarSession, which holds
 * everything fetched so far plus one flag per completed check, and starts the first step still
 * outstanding. The steps run in this order: webinar info, expiry, registration, audio info,
 * in-session test, device registration against duplicate attendees, and session info. Each step's
 * listener either stores its result or sets its flag and calls joinWebinar again, or adds a
 * JoinError to the caller's IJoinMeetingFlowSession and hands a response code to the caller's
 * listener, which ends the chain. When every step has passed, the caller's listener receives OK
 * with the finished session.
 */
package com.seltaren.universal.services.util;

import android.text.TextUtils;

import com.seltaren.universal.helpers.join.IJoinMeetingFlowSession;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.networking.rest.IAudioInfo;
import com.seltaren.universal.networking.rest.IRegistrantDetails;
import com.seltaren.universal.networking.rest.ISessionInfo;
import com.seltaren.universal.networking.rest.webinar.WebinarInfo;
import com.seltaren.universal.services.IServiceResponseListener;
import com.seltaren.universal.services.IWebinarService;
import com.seltaren.universal.services.WebinarService;

import java.util.Date;

public class GlobalJoinWebinarFlowController {


	/**
	 * Registers this device for the attendee. It reads the attendee ID from the registrant
	 * details, so it can only run after the registration step has stored them, which the order in
	 * joinWebinar ensures. OK sets the flag and resumes the flow. A join from another device is
	 * recorded as WebinarDuplicateAttendee and reported with the session. Any other code is
	 * forwarded with the service's own response.
	 */
	private void checkDuplicateAttendee(IWebinarService service, final JoinWebinarSession joinWebinarSession, final IServiceResponseListener responseListener) {

		IServiceResponseListener listener = new IServiceResponseListener()
		{
			public void processResponse(int responseCode, Object response) 
			{
				switch(responseCode)
				{
				case IServiceResponseListener.OK: 
					//set duplicate attendee validation
					joinWebinarSession.setDuplicateAttendeeChecked(true);
					// continue join flow
					joinWebinar(joinWebinarSession, responseListener);
					break;
				case IServiceResponseListener.WEBINAR_ATTENDEE_JOINED_FROM_DIFFERENT_DEVICE:
					//UI report duplicate attendee
					IJoinMeetingFlowSession model = joinWebinarSession.getJoinSessionModel();
					model.addJoinError(IJoinMeetingFlowSession.JoinError.WebinarDuplicateAttendee);
					
					responseListener.processResponse(responseCode, joinWebinarSession);
					break;
				default:
					responseListener.processResponse(responseCode, response);
				}
			}
		};
		service.registerAttendeeDevice(joinWebinarSession.getWebinarKey(), joinWebinarSession.getRegistrantDetails().getAttendeeId(), joinWebinarSession.getMachineId(), listener);
	}


	/**
	 * Looks up the registrant and branches on the status string, which is compared
	 * case-sensitively. "APPROVED" stores the details and resumes the flow. "WAITING" and "DENIED"
	 * record a join error and stop with their own codes. Any other text, for example "approved",
	 * is logged and ends as UNRECOVERABLE_ERROR.
	 */
	private void checkIfUserIsRegistered(IWebinarService service, final JoinWebinarSession joinWebinarSession, final IServiceResponseListener responseListener) {
		IServiceResponseListener listener = new IServiceResponseListener()
		{
			public void processResponse(int responseCode, Object response) 
			{
				switch (responseCode) {
				case IServiceResponseListener.OK:
					IRegistrantDetails details = (IRegistrantDetails)response;

					if(details.getStatus().equals("APPROVED")){
						//to continue join flow
						joinWebinarSession.setRegisteredChecked(true);
						//saving details for further purpose
						joinWebinarSession.setRegistrantDetails(details);
						// continue join flow
						joinWebinar(joinWebinarSession, responseListener);
					}
					else if(details.getStatus().equals("WAITING")) {
						//UI report approval state
						IJoinMeetingFlowSession model = joinWebinarSession.getJoinSessionModel();
						model.addJoinError(IJoinMeetingFlowSession.JoinError.WebinarRegistrantRegistrationAwaitingApproval);

						responseListener.processResponse(IServiceResponseListener.REGISTRANT_WAITING_APPROVAL, joinWebinarSession);
					}
					else if(details.getStatus().equals("DENIED")) {
						//UI registration denied 
						IJoinMeetingFlowSession model = joinWebinarSession.getJoinSessionModel();
						model.addJoinError(IJoinMeetingFlowSession.JoinError.WebinarRegistrantRegistrationDenied);

						responseListener.processResponse(IServiceResponseListener.REGISTRANT_NOT_APPROVED, joinWebinarSession);
					} 
					else {
						Log.error("Unexpected status for webinar registrant: [" + details.getStatus() + "]");
						responseListener.processResponse(IServiceResponseListener.UNRECOVERABLE_ERROR, joinWebinarSession);
					}
					break;					
				// UI "Not Registered error"
				case IServiceResponseListener.REGISTRANT_DOES_NOT_EXIST:
					//UI report needs to be registered
					IJoinMeetingFlowSession model = joinWebinarSession.getJoinSessionModel();
					model.addJoinError(IJoinMeetingFlowSession.JoinError.WebinarNotRegistered);

					responseListener.processResponse(IServiceResponseListener.REGISTRANT_DOES_NOT_EXIST, joinWebinarSession);
					break;
				// UI - registration denied 
				case IServiceResponseListener.REGISTRANT_NOT_APPROVED:
					// model is the variable declared in the previous case, because all cases of a
					// switch share one scope. A denial from the service maps to the same join
					// error as a "DENIED" status.
					model = joinWebinarSession.getJoinSessionModel();
					model.addJoinError(IJoinMeetingFlowSession.JoinError.WebinarRegistrantRegistrationDenied);

					responseListener.processResponse(IServiceResponseListener.REGISTRANT_NOT_APPROVED, joinWebinarSession);
					break;
				default:
					// Unlike the other steps, this one does not forward unrecognised codes
					// unchanged. It reports them as UNRECOVERABLE_ERROR, with the service's
					// response still attached.
					responseListener.processResponse(IServiceResponseListener.UNRECOVERABLE_ERROR, response);
				}				
			}
		};  

		// Look up by userId when available, otherwise by email
		if(joinWebinarSession.getUserId() == null || joinWebinarSession.getUserId().equals(""))
			service.getRegistrantDetailsByEmail(joinWebinarSession.getWebinarKey(), joinWebinarSession.getEmail(), listener);
		else
			service.getRegistrantDetailsByUserId(joinWebinarSession.getWebinarKey(), joinWebinarSession.getUserId(), listener); 
	}

	/**
	 * Makes no service call and re-enters joinWebinar synchronously. isExpired reads the webinar
	 * info, which is always set by the time joinWebinar reaches this step.
	 */
	private void checkIfWebinarIsExpired(final JoinWebinarSession joinWebinarSession, IServiceResponseListener responseListener) {

		if(joinWebinarSession.isExpired()){
			//UI report meeting expired
			IJoinMeetingFlowSession model = joinWebinarSession.getJoinSessionModel();
			model.addJoinError(IJoinMeetingFlowSession.JoinError.WebinarExpired);

			responseListener.processResponse(IServiceResponseListener.WEBINAR_HAS_EXPIRED, joinWebinarSession);
		} 
		else {
			//set webinar expired validation
			joinWebinarSession.setExpiredChecked(true);
			// continue join flow
			joinWebinar(joinWebinarSession, responseListener);
		}		
	}

	/**
	 * Stores the audio info and resumes the flow. Any non-OK code and its response go straight to
	 * the caller.
	 */
	private void getAudioInfo(IWebinarService service, final JoinWebinarSession joinWebinarSession, final IServiceResponseListener responseListener) {

		IServiceResponseListener listener = new IServiceResponseListener()
		{
			public void processResponse(int responseCode, Object response) 
			{
				switch (responseCode) {

				case IServiceResponseListener.OK:
					//saving audio info for further purpose
					joinWebinarSession.setAudioInfo((IAudioInfo)response);
					// continue join flow
					joinWebinar(joinWebinarSession, responseListener);
					break;
				default:
					responseListener.processResponse(responseCode, response);
				}
			}
		};

		service.getWebinarAudioInfo(joinWebinarSession.getWebinarKey(), listener);
	}

	/**
	 * Follows the same pattern as getAudioInfo but also passes the model's source IP with the key.
	 * A stored session info is the last condition before joinWebinar reports OK.
	 */
	private void getSessionInfo(IWebinarService service, final JoinWebinarSession joinWebinarSession, final IServiceResponseListener responseListener) {

		IServiceResponseListener listener = new IServiceResponseListener()
		{
			public void processResponse(int responseCode, Object response) 
			{
				switch (responseCode) {

				case IServiceResponseListener.OK:
					// saving session info for further purpose
					joinWebinarSession.setSessionInfo((ISessionInfo)response);
					// continue join flow
					joinWebinar(joinWebinarSession, responseListener);
					break;
				default:
					responseListener.processResponse(responseCode, response);
				}
			}
		};
		service.getWebinarSessionInfo(joinWebinarSession.getWebinarKey(), joinWebinarSession.getSourceIp(), listener);
	}

	/**
	 * Looks the webinar up by ID when the ID is non-null, otherwise by key. WEBINAR_DOES_NOT_EXIST
	 * is forwarded with a null response instead of the service's response.
	 */
	private void getWebinarInfo(IWebinarService service, final JoinWebinarSession joinWebinarSession, final IServiceResponseListener responseListener) {

		IServiceResponseListener listener = new IServiceResponseListener()
		{
			public void processResponse(int responseCode, Object response) 
			{
				switch (responseCode) {

				case IServiceResponseListener.OK:
					WebinarInfo webinarInfo = (WebinarInfo)response;
					// setWebinarInfo also replaces the session's key and ID with the server's
					// values. Later steps that pass getWebinarKey therefore use the server's key
					// even when the join started from an ID.
					joinWebinarSession.setWebinarInfo(webinarInfo);
					//continue join flow
					joinWebinar(joinWebinarSession, responseListener);
					break;
				case IServiceResponseListener.WEBINAR_DOES_NOT_EXIST:
					responseListener.processResponse(responseCode, null);
					break;
				default:
					responseListener.processResponse(responseCode, response);
				}
			}
		};

		if(joinWebinarSession.getWebinarId() != null) 
			service.getWebinarInfoByWebinarId(joinWebinarSession.getWebinarId(), listener);
		else
			service.getWebinarInfoByWebinarKey(joinWebinarSession.getWebinarKey(), listener);
	}

	/**
	 * Chooses the next step purely from session state, so every step must set its field or flag
	 * before calling back in; otherwise the same step would run again endlessly. Example: once
	 * webinar info and the expiry check are done, registration is still unchecked, so the
	 * registrant lookup runs next. A webinar that has not ended but is not in session stops with
	 * SESSION_DOES_NOT_EXIST after audio info and before the device is registered.
	 */
	private void joinWebinar(JoinWebinarSession joinWebinarSession, IServiceResponseListener responseListener) 	{

		IWebinarService service = WebinarService.getWebinarService();
		IServiceResponseListener listener = responseListener;

		if (joinWebinarSession.getMeetingInfo() == null) {
			// Get webinar basic information
			Log.debug("WebinarGlobalFlow: Getting Webinar basic info");
			getWebinarInfo(service, joinWebinarSession, listener);
		}
		else if(joinWebinarSession.isExpiredChecked() == false) {
			checkIfWebinarIsExpired(joinWebinarSession, listener);
		}
		else if (joinWebinarSession.isRegisteredChecked() == false) {
			Log.debug("WebinarGlobalFlow: Checking if user is registered");
			checkIfUserIsRegistered(service, joinWebinarSession, listener);
		}
		else if (joinWebinarSession.getAudioInfo() == null) {
			getAudioInfo(service, joinWebinarSession, listener);
		}
		else if (!joinWebinarSession.getMeetingInfo().isInSession()) {
			listener.processResponse(IServiceResponseListener.SESSION_DOES_NOT_EXIST, joinWebinarSession);
		}
		else if (joinWebinarSession.isDuplicateAttendeeChecked() == false) {
			checkDuplicateAttendee(service, joinWebinarSession, listener);
		}
		else if (joinWebinarSession.getSessionInfo() == null) {
			getSessionInfo(service, joinWebinarSession, listener);
		}
		else {
			// no other checks are needed
			listener.processResponse(IServiceResponseListener.OK, joinWebinarSession);
		}
	}

	/**
	 * Returns false only when both the user ID and the email are null or empty.
	 */
	private boolean userIdEmailParamsAreValid(JoinWebinarSession joinWebinarSession,
			IServiceResponseListener responseListener) {
		//check userId and email
		if ((joinWebinarSession.getUserId() == null || joinWebinarSession.getUserId().equals("")) &&
				(joinWebinarSession.getEmail() == null || joinWebinarSession.getEmail().equals(""))) { 
			return false;
		}
		return true;
	}

	/**
	 * The entry point for a Global Join on a Webinar, creates a JoinWebinarSession object for tracking the state of
	 * this Global Join and invokes the joinWebinar() method, which drives the steps of this Global Join.
	 * 
	 * @param joinSessionModel An object which holds the global join session information for this Webinar Join.
	 * @param responseListener The listener to receive the responses of this Webinar Join.
	 */
	public void joinGlobalWebinar(IJoinMeetingFlowSession joinSessionModel,
			IServiceResponseListener responseListener)
	{
		// A non-empty meeting ID from the model starts the session by ID; otherwise it starts by
		// the model's webinar key.
		JoinWebinarSession jwSession = null;

		if (!TextUtils.isEmpty(joinSessionModel.getMeetingId())) {
			jwSession = new JoinWebinarSession(joinSessionModel.getMeetingId(), null);
		}
		else {
			jwSession = new JoinWebinarSession(null, joinSessionModel.getWebinarKey());
		}

		// Must come before joinWebinar, because the session's email, user ID, machine ID and
		// source IP getters all read through this model.
		jwSession.setJoinSessionModel(joinSessionModel);
		joinWebinar(jwSession, responseListener);
	}


	/**
	 * Holds the per-join state shared by all steps: the values fetched from the service, three
	 * check flags that start false, and the webinar ID and key. Name, email, user ID, machine ID
	 * and source IP are not stored here but read live from the join model.
	 */
	public static class JoinWebinarSession implements IGlobalJoinFlowSession {

		private IAudioInfo _audioInfo;
		private IJoinMeetingFlowSession _joinSessionModel;
		private IRegistrantDetails _registrantDetails;
		private ISessionInfo _sessionInfo;
		private WebinarInfo _webinarInfo;
		private String _webinarId;
		private String _webinarKey;
		private boolean _isExpiredChecked = false;
		private boolean _isRegisteredChecked = false;
		private boolean _isDuplicateAttendeeChecked = false;


		/**
		 * Either argument may be null. joinGlobalWebinar fills exactly one of them, and
		 * setJoinSessionModel or setWebinarInfo may fill or replace them later.
		 */
		public JoinWebinarSession(String webinarId, String webinarKey) {
			_webinarId = webinarId;
			_webinarKey = webinarKey;
		}

		@Override
		public IAudioInfo getAudioInfo() {
			return _audioInfo;
		}

		public String getEmail() {
			return _joinSessionModel.getEmail();
		}

		public String getFirstName() {
			return _joinSessionModel.getFirstName();
		}

		public IJoinMeetingFlowSession getJoinSessionModel() {
			return _joinSessionModel;
		}

		public String getLastName() {
			return _joinSessionModel.getLastName();
		}

		public String getMachineId() {
			return _joinSessionModel.getMachineId();
		}

		@Override
		public String getMeetingId() {
			return _webinarId;
		}

		@Override
		public WebinarInfo getMeetingInfo() {
			return _webinarInfo;
		}

		public IRegistrantDetails getRegistrantDetails() {
			return _registrantDetails;
		}

		@Override
		public ISessionInfo getSessionInfo() {
			return _sessionInfo;
		}

		public String getSourceIp() {
			return _joinSessionModel.getSourceIp();
		}

		public String getUserId() {
			return _joinSessionModel.getUserId();
		}

		public String getWebinarId() {
			return _webinarId;
		}

		public String getWebinarKey() {
			return _webinarKey;
		}

		public boolean hasJoinErrors() {
			return _joinSessionModel.hasErrors();
		}

		public boolean isDuplicateAttendeeChecked() {
			return _isDuplicateAttendeeChecked;
		}

		/**
		 * True only when the end time has passed and the webinar is not in session. A webinar that
		 * ran past its end time but is still live therefore counts as not expired. Requires the
		 * webinar info to be set.
		 */
		public boolean isExpired() {
			//check if Meeting has expired

			return (getMeetingInfo().getEndTime().before(new Date()) && !getMeetingInfo().isInSession()) ? true : false;
		}

		public boolean isExpiredChecked() {
			return _isExpiredChecked;
		}

		public boolean isRegisteredChecked() {
			return _isRegisteredChecked;
		}

		@Override
		public boolean isWebinar() {
			return true;
		}

		public void setAudioInfo(IAudioInfo audioInfo) {
			_audioInfo = audioInfo;
		}

		public void setDuplicateAttendeeChecked(boolean isDuplicateAttendeeChecked) {
			_isDuplicateAttendeeChecked = isDuplicateAttendeeChecked;
		}

		public void setExpiredChecked(boolean isExpiredChecked) {
			_isExpiredChecked = isExpiredChecked;
		}

		/**
		 * Takes the model's meeting ID as the webinar ID only when that ID is non-empty, so an ID
		 * passed to the constructor is kept when the model has none.
		 */
		public void setJoinSessionModel(IJoinMeetingFlowSession joinSessionModel) {
			_joinSessionModel = joinSessionModel;
			String webinarId = _joinSessionModel.getMeetingId();
			if (webinarId != null && !webinarId.equals("")) {
				_webinarId = webinarId;
			}
		}

		public void setRegisteredChecked(boolean isRegisteredChecked) {
			_isRegisteredChecked = isRegisteredChecked;
		}

		public void setRegistrantDetails(IRegistrantDetails registrantDetails) {
			_registrantDetails = registrantDetails;
		}

		public void setSessionInfo(ISessionInfo sessionInfo) {
			_sessionInfo = sessionInfo;
		}

		/**
		 * Requires a non-null argument, because the key and ID are read from it at once. The ID is
		 * then copied into the join model when a model is attached.
		 */
		public void setWebinarInfo(WebinarInfo webinarInfo) {
			_webinarInfo = webinarInfo;
			// Once we successfully have webinar info, save the meeting Id and key back to the model
			_webinarKey = _webinarInfo.getWebinarKey();
			_webinarId = _webinarInfo.getWebinarID();
			if (_joinSessionModel != null) {
				_joinSessionModel.setMeetingId(_webinarId);
			}
		}
	}

}
