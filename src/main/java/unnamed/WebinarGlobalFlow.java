package unnamed;

import android.text.TextUtils;

import java.util.Date;

/**
 * Coordinates the steps of a global webinar join:
 *   1- make sure we have a user id or an email
 *   2- fetch the basic webinar info, by webinar id or by webinar key
 *   3- check that the webinar has not expired
 *   4- look up the registrant by user id or email
 *   5- fetch the audio details
 *   6- check that the webinar is enabled
 *   7- register the attendee
 *   8- fetch the conference info
 */
public class WebinarGlobalFlow {

	/**
	 * Get the basic webinar info, by webinar id if we have it, else by webinar key.
	 *
	 * @param service
	 * @param state
	 * @param callback
	 */
	private void fetchBasicInfo(final JoinRequestService service,
								final FlowState state, final ResponseCallback callback) {

		ResponseCallback innerCallback = new ResponseCallback() {
			@Override
			public void onResult(int statusCode, Object result) {
				switch (statusCode) {
					case 1:
						WebinarInfo info = (WebinarInfo) result;
						// setWebinarInfo overwrites both keys with the server's values, and the
						// later steps send the secondary key.
						state.setWebinarInfo(info);
						processFlow(state, callback);
						break;

					// the webinar could not be found
					case 7:
						callback.onResult(statusCode, null);
						break;

					default:
						callback.onResult(statusCode, result);
				}
			}
		};

		// getWebinarKey holds the webinar id, set from a non-empty meeting id. Otherwise the
		// webinar key in secondaryKey is used.
		if (state.getWebinarKey() != null)
			service.joinById(state.getWebinarKey(), innerCallback);
		else
			service.leave(state.getSecondaryKey(), innerCallback);
	}

	/**
	 * Runs the next step of the join that has not been done yet.
	 *
	 * @param stateObj   - the current state
	 * @param jCallback  - receives the result of the flow
	 */
	private void processFlow(final FlowState stateObj, final ResponseCallback jCallback) {
		// Every step's callback re-enters here. Each finished step sets a field or flag, so the
		// chain advances until a check stops it or all steps are done. The order matters because
		// the later steps use the secondary key from the basic info and the registrant from the
		// lookup.
		JoinRequestService service = WebinarService.getInstance();
		// This is checked on every pass before any request. Lacking both a user id and an email
		// ends the flow with 12.
		if (!hasUserIdOrEmail(stateObj, jCallback)) {
			Log2.debug("WebinarGlobalFlow: We don't have a userId or email. We need an email to proceed");
			stateObj.getJoinRequest().addStatus(MeetingStatus.Status.WebinarMissingEmail);
			jCallback.onResult(12, stateObj);
		} else {
			if (stateObj.getWebinarInfo() == null) {
				Log2.debug("WebinarGlobalFlow: Getting Webinar basic info");
				fetchBasicInfo(service, stateObj, jCallback);
			} else if (!stateObj.isExpiryChecked()) {
				checkWebinarExpiry(stateObj, jCallback);
			} else if (!stateObj.isRegistrantChecked()) {
				Log2.debug("WebinarGlobalFlow: Checking if user is registered");
				checkRegistration(service, stateObj, jCallback);
			} else if (stateObj.getAudioInfo() == null) {
				fetchAudioDetails(service, stateObj, jCallback);
			} else if (!stateObj.getWebinarInfo().isEnabled()) {
				jCallback.onResult(4, stateObj);
			} else if (!stateObj.isAttendeeRegistered()) {
				registerGlobalAttendee(service, stateObj, jCallback);
			} else if (stateObj.getSessionInfo() == null) { 
				fetchSessionInfo(service, stateObj, jCallback);
			} else {
				jCallback.onResult(1, stateObj);
			}
		}
	}

	private void checkRegistration(JoinRequestService service, final FlowState stateObj, final ResponseCallback jCallback) {
		ResponseCallback innerCallback = new ResponseCallback() {
			@Override
			public void onResult(int statusCode, Object obj) {
				switch (statusCode) {

					// This means the key was correct, check the registrant's status.
					case 1:
						Attendee trapper = (Attendee) obj;
						// Statuses are compared exactly. Anything other than APPROVED, WAITING or
						// DENIED reports 2.
						if(trapper.getStatus().equals("APPROVED")) {
							// Go to the next part of the global auth flow.
							stateObj.setRegistrantChecked(true);
							stateObj.setRegistrant(trapper);
							processFlow(stateObj, jCallback);
						}
						else if (trapper.getStatus().equals("WAITING")) {
							stateObj.getJoinRequest().addStatus(MeetingStatus.Status.
									WebinarRegistrantRegistrationAwaitingApproval);
							jCallback.onResult(17,
									stateObj);
						} else if (trapper.getStatus().equals("DENIED")) {
							stateObj.getJoinRequest().addStatus(MeetingStatus.Status.
									WebinarRegistrantRegistrationDenied);
							jCallback.onResult(16, stateObj);
						} else {
							Log2.error("Unexpected status for webinar registrant: [" +
									trapper.getStatus() + "]");
							jCallback.onResult(2, stateObj);
						}
						break;

					// 404: Email not registered
					case 15:
						stateObj.getJoinRequest().addStatus(MeetingStatus.Status.WebinarNotRegistered);
						jCallback.onResult(15, stateObj);
						break;

					// 404: User id not registered
					case 16:
						// A user-id 404 is recorded the same way as a denied registrant.
						stateObj.getJoinRequest().addStatus(MeetingStatus.Status.WebinarRegistrantRegistrationDenied);
						jCallback.onResult(16, stateObj);
						break;

					default:
						jCallback.onResult(2, obj);
						break;

				}
			}
		};

		// A non-empty user id takes priority over the email.
		if (stateObj.getUserId() != null && !stateObj.getUserId().equals(""))
			service.endWithKey(stateObj.getSecondaryKey(), stateObj.getUserId(), innerCallback);
		else
			service.leaveWithKey(stateObj.getSecondaryKey(), stateObj.getEmail(), innerCallback);
	}

	private boolean hasUserIdOrEmail(final FlowState stateObj,
									 final ResponseCallback jCallback) {
		return (stateObj.getUserId() != null && !stateObj.getUserId().equals("")) || (stateObj.getEmail() != null && !stateObj.getEmail().equals(""));

	}

	private void registerGlobalAttendee(JoinRequestService service, final FlowState stateObj, final ResponseCallback jCallback) {
		// The registrant here is the one stored after approval.
		service.joinWithKeyAndToken(stateObj.getSecondaryKey(), stateObj.getRegistrant().getAttendeeId(), stateObj.getMachineId(), new ResponseCallback() {
			@Override
			public void onResult(int statusCode, Object obj) {
				switch (statusCode) {

					case 1:
						stateObj.setAttendeeRegistered(true);
						processFlow(stateObj, jCallback);
						break;

					// duplicate attendee
					case 8:
						stateObj.getJoinRequest().addStatus(MeetingStatus.Status.WebinarDuplicateAttendee);
						jCallback.onResult(statusCode, stateObj);
						break;

					default:
						jCallback.onResult(statusCode, obj);
						break;
				}
			}
		});

	}

	private void checkWebinarExpiry(final FlowState stateObj,
									final ResponseCallback jCallback) {
		// A webinar that has ended but is still enabled passes this check.
		if (stateObj.isExpired()) {
			stateObj.getJoinRequest().addStatus(MeetingStatus.Status.WebinarExpired);
			jCallback.onResult(19, stateObj);
		} else {
			stateObj.setExpiryChecked(true);
			processFlow(stateObj, jCallback);
		}
	}

	private void fetchSessionInfo(JoinRequestService service, final FlowState stateObj,
								  final ResponseCallback jCallback) {
		// getSessionKey returns the join request's source IP address.
		service.joinWithKey(stateObj.getSecondaryKey(), stateObj.getSessionKey(), new ResponseCallback() {
			@Override
			public void onResult(int statusCode, Object obj) {
				switch (statusCode) {
					case 1:
						ConferenceInfo info = (ConferenceInfo) obj;
						stateObj.setSessionInfo(info);
						processFlow(stateObj, jCallback);
						break;

					default:
						jCallback.onResult(statusCode, obj);
						break;
				}
			}
		});
	}

	private void fetchAudioDetails(JoinRequestService service, final FlowState stateObj,
								   final ResponseCallback jCallback) {
		service.end(stateObj.getSecondaryKey(), new ResponseCallback() {

			@Override
			public void onResult(int statusCode, Object obj) {
				switch (statusCode) {
					case 1:
						AudioSettings audioSettings = (AudioSettings) obj;
						stateObj.setAudioInfo(audioSettings);
						processFlow(stateObj, jCallback);
						break;

					default:
						jCallback.onResult(statusCode, obj);
						break;
				}
			}
		});
	}

	/**
	 * Starts the join flow with the meeting id if we have one, else with the webinar key.
	 *
	 * @param meetingStatus
	 * @param callback
	 */

	public void startJoinFlow(
			MeetingStatus meetingStatus, ResponseCallback callback) {
		FlowState state;

		// A non-empty meeting id is used as the webinar id. Otherwise the webinar key becomes the
		// secondary key.
		String webinarKey = meetingStatus.getMeetingId();
		if (!TextUtils.isEmpty(webinarKey)) {
			state = new FlowState(webinarKey, null);
		} else {
			state = new FlowState(null, meetingStatus.getWebinarKey());
		}
		// setJoinRequest also copies a non-empty meeting id into webinarKey.
		state.setJoinRequest(meetingStatus);

		processFlow(state, callback);
	}

	// Represents the core variables of our current state, as it is processed
	// through the workflow.
	public static class FlowState {
		/**
		 * webinarKey holds the webinar id and secondaryKey the webinar key. The flow only ever
		 * sets the flags to true.
		 */
		private String secondaryKey;
		private MeetingStatus joinRequest;
		private String webinarKey;
		private WebinarInfo webinarInfo;
		private boolean expiryChecked = false;
		private boolean registrantChecked = false;
		private boolean attendeeRegistered = false;

		private ConferenceInfo sessionInfo;

		private AudioSettings audioInfo;
		private Attendee registrant;

		/**
		 * Create the state object by giving it the key(s) we have.
		 *
		 * @param webinarKey   - the webinar id, possibly null
		 * @param secondaryKey - the webinar key, used when the id is null
		 */

		public FlowState(String webinarKey, String secondaryKey) {
			this.webinarKey = webinarKey;
			this.secondaryKey = secondaryKey;
		}

		public String getWebinarKey() {
			return webinarKey;
		}

		public void setJoinRequest(MeetingStatus joinRequest) {
			this.joinRequest = joinRequest;
			String maybeSessionKey = joinRequest.getMeetingId();
			if (maybeSessionKey != null && !maybeSessionKey.equals("")) {
				this.webinarKey = maybeSessionKey;
			}
		}

		public void setAudioInfo(AudioSettings audioInfo) {
			this.audioInfo = audioInfo;
		}

		public void setRegistrant(Attendee registrant) {
			this.registrant = registrant;
		}

		public void setSessionInfo(ConferenceInfo sessionInfo) {
			this.sessionInfo = sessionInfo;
		}

		public void setWebinarInfo(WebinarInfo info) {
			this.webinarInfo = info;
			// Both keys are replaced, and the id is written back into the join request's meeting
			// id.
			this.secondaryKey = info.getWebinarKey();
			this.webinarKey = info.getWebinarId();

			if(this.joinRequest != null)
				this.joinRequest.setMeetingId(this.webinarKey);
		}

		public void setExpiryChecked(boolean expiryChecked) {
			this.expiryChecked = expiryChecked;
		}

		public String getSecondaryKey() {
			return secondaryKey;
		}

		public void setRegistrantChecked(boolean b) {
			this.registrantChecked = b;
		}

		public String getWebinarKeyAlias() {
			return webinarKey;
		}

		public void setAttendeeRegistered(boolean attendeeRegistered) {
			this.attendeeRegistered = attendeeRegistered;
		}

		public WebinarInfo getWebinarInfo() {
			return webinarInfo;
		}

		public ConferenceInfo getSessionInfo() {
			return sessionInfo;
		}

		public AudioSettings getAudioInfo() {
			return audioInfo;
		}

		public String getEmail() {
			return joinRequest.getEmail();
		}

		public boolean isRegistrationRequired() {
			return joinRequest.isRegistrationRequired();
		}

		public boolean isExpiryChecked() {
			return expiryChecked;
		}

		public boolean isExpired() {
			// Expired only when the end time is before now and the webinar is also disabled.
			return this.getWebinarInfo().getEndTime().before(new Date()) &&
					!this.getWebinarInfo().isEnabled();
		}
		public boolean isRegistrantChecked() {
			return registrantChecked;
		}

		public boolean isAttendeeRegistered() {
			return attendeeRegistered;
		}

		public String getUserId() {
			return joinRequest.getUserId();
		}

		public String getMachineId() {
			return joinRequest.getMachineId();
		}

		public Attendee getRegistrant() {
			return registrant;
		}

		public String getSessionKey() {
			return joinRequest.getSourceIpAddress();
		}

		public MeetingStatus getJoinRequest() {
			return joinRequest;
		}

	}
}
