/*
 * Implements the webinar join service as a lazily created singleton that sends REST requests to
 * either the legacy or the global service. Each outcome reaches a ResponseCallback as an integer
 * code plus an optional result object. join chooses a path. The legacy path posts the join
 * parameters and fills the meeting model from the parsed JSON. The global path runs a
 * WebinarGlobalFlow, which calls back into this singleton's step methods, and then maps the
 * finished flow state into the meeting model. The step methods turn a 200 or 201 into 1, certain
 * 404s and a 409 into step-specific codes, and any other status into 2.
 */
package unnamed;

import android.text.TextUtils;

import com.seltaren.android.gotomeeting.net.rest.meeting.audio.AudioInfoDataAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WebinarService implements JoinRequestService {

	/**
	 * Held as the interface type. It is created on the first getInstance call and then shared,
	 * including by the global join flow.
	 */
	private static JoinRequestService instance = null;

	private WebinarService() {
	}

	/**
	 * Synchronized, so two threads calling this at once cannot each create an instance.
	 */
	public synchronized static JoinRequestService getInstance() {
		if (instance == null) {
			instance = new WebinarService();
		}

		return instance;
	}

	private Map<String, String> buildJoinParams(MeetingStatus joinRequest) {
		Map<String, String> params = new HashMap<String, String>();

		// Load any optional parameters
		String userId = joinRequest.getUserId();
		// UserID, First, Last and Email are added only when non-empty. MachineID, MeetingID and
		// PhoneInfo are always put, even when null, so the map can hold null values.
		if (!TextUtils.isEmpty(userId)) {
			params.put(GetInfoResource.GetInfoParam.UserID.name(), userId);
		}

		params.put(GetInfoResource.GetInfoParam.MachineID.name(), joinRequest.getMachineId());
		params.put(GetInfoResource.GetInfoParam.MeetingID.name(), joinRequest.getMeetingId());
		params.put(GetInfoResource.GetInfoParam.PhoneInfo.name(), joinRequest.getPhoneInfo());

		String firstName = joinRequest.getFirstName();
		String lastName = joinRequest.getLastName();
		String email = joinRequest.getEmail();

		if (!TextUtils.isEmpty(firstName)) {
			params.put(GetInfoResource.GetInfoParam.First.name(), firstName);
		}
		if (!TextUtils.isEmpty(lastName)) {
			params.put(GetInfoResource.GetInfoParam.Last.name(), lastName);
		}
		if (!TextUtils.isEmpty(email)) {
			params.put(GetInfoResource.GetInfoParam.Email.name(), email);
		}

		return params;
	}

	/**
	 * Parses the legacy JSON response and stores the meeting, audio and
	 * session info in the meeting info model.
	 * <p/>
	 * This is intended to be used at the end of a fresh join action.
	 */
	private void completeLegacyJoin(MeetingDataParser parser, Object jsonObject, ResponseCallback callback) {
		// Every error is caught here and reported to the callback as 2, so a caller's catch never
		// sees these errors.
		try {
			Log2.debug("WebinarService: Got all required info to join webinar, done here.");

			// Update information models with data from the service.
			parser.parse(jsonObject);

			// Fill in the meeting models
			MeetingInfoModel meetingInfoModel = Utils.getInstance();
			meetingInfoModel.setMeetingInfo(parser.getMeetingInfo());
			meetingInfoModel.setAudioInfo(parser.getAudioInfo());
			meetingInfoModel.setSessionInfo(parser.getSessionInfo());

			// Success carries no result object; the parsed data is reachable only through the
			// MeetingInfoModel instance filled above.
			callback.onResult(1, null);
		}
		catch (Exception e) {
			// An exception from the success callback itself also lands here, so a callback that
			// throws after receiving 1 is called again with 2.
			Log2.error("WebinarService: Could not complete request to legacy JSON API", e);
			callback.onResult(2, null);
		}
	}

	// Modifies the model with information about the registrant
	private void applyRegistrantInfo(WebinarGlobalFlow.FlowState flow) {
		Attendee registrant = flow.getRegistrant();
		// The registrant is set only after an approved lookup, so any earlier exit from the flow
		// leaves it null and neither cache is written.
		if (registrant == null)
			return;

		// derive the session name and id from the registrant info
		String sessionId = registrant.getFirstName() + " " + registrant.getLastName();
		String sessionName = registrant.getEmail();

		// Populate the SessionInfoCache
		SessionInfoCache cache = SessionInfoCache.getInstance();
		// The id is the full name joined by one space: first "A" and last "B" give "A B". A null
		// part appears as the text null. The name field holds the email.
		cache.setSessionId(sessionId);
		cache.setSessionName(sessionName);

		// Populate the MeetingInfoModel
		MeetingInfoModel mim = Utils.getInstance();
		// After basic info arrives, this key holds the webinar id returned by the service, because
		// the flow state overwrites it at that point.
		mim.setMeetingId(flow.getWebinarKeyAlias());
		mim.setParticipantName(sessionId);
		mim.setParticipantEmail(sessionName);
	}

	private void applyMissingInfoErrors(WebinarGlobalFlow.FlowState flow,
										SessionRecord webinarInfo) {
		webinarInfo.setRegistrationRequired(true);
		// Registration is marked required with result code 44 whichever statuses are present.
		webinarInfo.setResultCode(44);
		String missingInfo = "";
		// Every status on the join request is copied across, but only the five missing-field
		// statuses add a word. For example, WebinarMissingEmail then WebinarMissingUserId give
		// "Email UserID " with a trailing space.
		for (MeetingStatus.Status status : flow.getJoinRequest().getStatuses()) {
			webinarInfo.addStatus(status);
			switch (status) {
				case WebinarMissingFirstName:
					missingInfo += "FirstName ";
					break;
				case WebinarMissingLastName:
					missingInfo += "LastName ";
					break;
				case WebinarMissingEmail:
					missingInfo += "Email ";
					break;
				case WebinarMissingUserId:
					missingInfo += "UserID ";
					break;
				case WebinarMissingMachineId:
					missingInfo += "MachineID ";
					break;
			}
		}
		// Left unset when no missing-field status was found, so any value already on the record is
		// kept.
		if (!TextUtils.isEmpty(missingInfo)) {
			webinarInfo.setMissingInfo(missingInfo);
		}
	}

	private void joinGlobalWebinar(MeetingStatus joinRequest, final ResponseCallback callback) {

		Log2.debug("WebinarService: Starting Webinar join on global...");

		// Process the join on the global stack
		WebinarGlobalFlow joinFlow = new WebinarGlobalFlow();
		joinFlow.startJoinFlow(joinRequest, new ResponseCallback() {

			@Override
			public void onResult(int statusCode, Object result) {

				// Reset the join pending state.
				SessionStateModel.getInstance().setJoinPending(false);

				// A null result means the flow ended in a step that passed no state. A missing
				// webinar (7) or an audio-details 404 (3) is reported as 3. Anything else, such as
				// a 4 from the attendee or session step, is reported as 2.
				WebinarGlobalFlow.FlowState flow = (WebinarGlobalFlow.FlowState) result;
				if (flow == null) {
					int renderedCode = 2;
					switch (statusCode) {
						case 3:
						case 7:
							renderedCode = 3;
							break;
					}
					callback.onResult(renderedCode, null);
					return;
				}

				// Anything other than a success, a 4 or a required registration is a failure
				if(statusCode != 1
						&& statusCode != 4
						&& !flow.isRegistrationRequired()) {
					// For example, an expiry (19) or a duplicate attendee (8) when registration is
					// not required passes through with its code and the flow state unchanged.
					Log2.error("WebinarService: Could not join global webinar, reason: " + statusCode);
					callback.onResult(statusCode, result);
					return;
				}
				// info can be null here only when registration is required and basic info never
				// arrived; the block below creates a record in that case.
				SessionRecord info = flow.getWebinarInfo();
				AudioSettings audioInfo = flow.getAudioInfo();
				ConferenceInfo sesInfo = flow.getSessionInfo();

				// Update models with any information we received.
				applyRegistrantInfo(flow);

				// If Registration is required, we apply any missing info
				if (flow.isRegistrationRequired()) {
					if (info == null) {
						// A fresh record lets the missing-info errors be reported even when the
						// flow stopped before fetching the webinar info.
						info = new WebinarInfo();
					}
					applyMissingInfoErrors(flow, info);
				}

				// Populate relevant information we have to map.
				if (sesInfo != null) {
					// Session info is set only by the last flow step, which runs after basic info
					// and audio details were stored, so info and audioInfo are non-null inside
					// this block.
					int attendeeLimit = sesInfo.getLimit();
					// decide if we're compatible with this session.
					info.setAttendeeLimit(attendeeLimit);
					info.setVersionCompatible(VersionChecker.getInstance().isNativeVersionCompatible
							(attendeeLimit));

					// The correlation key is the session key, plus an underscore and the billing
					// id when one is present; key "K" and billing id "9" give "K_9".
					String sessionCorr = sesInfo.getSessionKey();
					if (null != audioInfo.getItfBillingId()) {
						sessionCorr += "_" + audioInfo.getItfBillingId();
					}
					audioInfo.setSessionCorrelationKey(sessionCorr);
				}

				// fill up the blanks for the models
				MeetingInfoModel meetingInfoModel = Utils.getInstance();
				// These setters also run on paths that stopped before the audio or session step,
				// such as a 4 or a registration-required result, so null values reach the model
				// there.
				meetingInfoModel.setMeetingInfo(info);
				meetingInfoModel.setAudioInfo(audioInfo);
				meetingInfoModel.setSessionInfo(sesInfo);

				// Success is reported with no result object, even when the flow ended with 4 or
				// with a registration-required code.
				callback.onResult(1, null);
			}
		});
	}

	private void lookupRegistrant(String webinarKey, final String userIdentifier,
								  String email, final ResponseCallback callback) {
		RegistrantLookupResource registrantLookupResource = new RegistrantLookupResource();
		RestClient restClient = new RestClient();

		Map<String, String> params = new HashMap<String, String>();
		// Both the Email and UserId keys are always put, with the unused one null: leaveWithKey
		// passes a null user id and endWithKey passes a null email.
		params.put(RegistrantLookupResource.RegistrantLookupParam.WebinarKey.toString(), webinarKey);
		params.put(RegistrantLookupResource.RegistrantLookupParam.Email.toString(), email);
		params.put(RegistrantLookupResource.RegistrantLookupParam.UserId.toString(), userIdentifier);

		registrantLookupResource.prepare(ServiceDefaults.getInstance().getGlobalServiceUrl(), params);

		restClient.send(registrantLookupResource, new ResponseListener() {
			@Override
			public void onResponse(HttpResponse response) {
				switch (response.statusCode) {
					case 200:
						// A body that is not valid JSON or cannot be parsed as a registrant is
						// caught and reported as 2, the same as an unexpected status.
						try {
							RegistrantJsonParser registrantJsonParser = new RegistrantJsonParser();
							registrantJsonParser.parse(new JSONObject(response.body));
							Attendee registrant = registrantJsonParser.getRegistrant();
							callback.onResult(1, registrant);
						} catch (Exception e) {
							Log2.error("Could not complete request to legacy JSON API", e);
							callback.onResult(2, null);
						}
						break;
					// A 404 maps to 16 when a user id was given and to 15 when it was not.
					// checkRegistration in the flow records these as registration denied and not
					// registered.
					case 404:
						// 404 Not Found, reported by user id or by email
						if (userIdentifier != null) {
							callback.onResult(16,
									null);
						} else {
							callback
									.onResult(
											15,
											null);
						}
						break;
					default:
						callback.onResult(2, null);
						break;
				}
			}
		});
	}

	private void joinLegacyWebinar(MeetingStatus joinRequest, final ResponseCallback joinCallback) {

		Log2.debug("WebinarService: Starting Webinar join on legacy...");

		// Send a webinar info request to the legacy service.
		GetInfoResource webinarResource = new GetInfoResource();

		// The legacy request reuses the join parameter map, so empty optional fields are left out
		// of the request.
		webinarResource.prepare(ServiceDefaults.getInstance().getLegacyServiceUrl(), buildJoinParams(joinRequest));

		LegacyJsonRedirectHandler jsonRedirectHandler = new LegacyJsonRedirectHandler();
		jsonRedirectHandler.send(webinarResource, new ResponseListener() {

			@Override
			public void onResponse(HttpResponse response) {
				switch (response.statusCode) {
					case 200:
						// Parse the response
						try {
							MeetingDataParser parser = new JsonMeetingDataParser();
							// This catch covers creating the parser and parsing the body;
							// completeLegacyJoin catches its own errors.
							Object jsonObject = LegacyJsonRedirectHandler.parseJson(response.body);
							completeLegacyJoin(parser, jsonObject,
									joinCallback);
						} catch (Exception e) {
							Log2.error("WebinarService: Could not complete request to legacy JSON API", e);
							joinCallback.onResult(2, null);
						}
						break;

					// Every non-200 outcome, including this redirect, reaches the caller as 2;
					// only the log line tells a 302 apart.
					case 302:
						// The webinar is on global, so the legacy join fails.
						Log2.error("WebinarService: Webinar is on global, but we are talking to legacy: " + response.body);
						joinCallback.onResult(2, null);

						break;

					default:
						joinCallback.onResult(2, null);
						break;

				}
			}
		});
	}


	// If webinarId is not null, the fetch is done via webinarid - use when we know the webinarid
	// If webinarId is null, the fetch is done via webinarkey instead - use when all we know is the session key
	private void fetchWebinarInfo(String webinarId, String webinarKey,
								  final ResponseCallback callback) {
		WebinarInfoResource webinarInfoResource = new WebinarInfoResource();
		RestClient restClient = new RestClient();

		Map<String, String> params = new HashMap<String, String>();
		// Both keys are always put, with one of them null: joinById passes only the id and leave
		// passes only the key.
		params.put(WebinarInfoResource.WebinarParam.WebinarKey.toString(), webinarKey);
		params.put(WebinarInfoResource.WebinarParam.WebinarId.toString(), webinarId);

		webinarInfoResource.prepare(ServiceDefaults.getInstance().getGlobalServiceUrl(), params);

		restClient.send(webinarInfoResource, new ResponseListener() {
			@Override
			public void onResponse(HttpResponse response) {
				switch (response.statusCode) {
					case 200:
						try {
							WebinarInfoJsonParser webinarInfoJsonParser = new WebinarInfoJsonParser();
							webinarInfoJsonParser.parseWebinarInfo(new JSONObject(response.body));
							WebinarInfo webinarInfo = webinarInfoJsonParser.getWebinarInfo();
							callback.onResult(1, webinarInfo);
						} catch (Exception e) {
							Log2.error("Could not complete request to legacy JSON API", e);
							callback.onResult(2, null);
						}

						break;
					// A 404 becomes 7. fetchBasicInfo forwards it with a null result, and
					// joinGlobalWebinar then reports it as 3.
					case 404:
						// 404 Not Found
						callback.onResult(7, null);
						break;
					default:
						callback.onResult(2, null);
						break;
				}
			}
		});
	}

	@Override
	public void join(MeetingStatus joinRequest, ResponseCallback callback) {
		// The server type alone chooses the path; the legacy path never builds any flow state.
		if (joinRequest.getServerType().isLegacy()) {
			joinLegacyWebinar(joinRequest, callback);
		} else {
			joinGlobalWebinar(joinRequest, callback);
		}
	}

	@Override
	public void joinById(String webinarId, ResponseCallback callback) {
		// The flow uses this when it holds a webinar id; the key parameter is sent as null.
		fetchWebinarInfo(webinarId, null, callback);
	}

	@Override
	public void joinWithKey(String webinarKey, String sourceIpAddress,
							final ResponseCallback callback) {
		JoinKeyResource joinKeyResource = new JoinKeyResource();
		RestClient restClient = new RestClient();

		Map<String, String> params = new HashMap<String, String>();
		params.put(JoinKeyResource.JoinKeyParam.WebinarKey.toString(), webinarKey);
		// The flow passes the join request's source IP address here as the second argument.
		params.put(JoinKeyResource.JoinKeyParam.SourceIpAddress.toString(), sourceIpAddress);

		joinKeyResource.prepare(ServiceDefaults.getInstance().getGlobalServiceUrl(), params);

		restClient.send(joinKeyResource, new ResponseListener() {
			@Override
			public void onResponse(HttpResponse response) {
				switch (response.statusCode) {
					case 200:
						try {
							ConferenceInfoJsonParser conferenceInfoJsonParser = new ConferenceInfoJsonParser();
							conferenceInfoJsonParser.parse(new JSONObject(response.body));
							ConferenceInfo conferenceInfo = conferenceInfoJsonParser.getConferenceInfo();
							callback.onResult(1,
									conferenceInfo);
						} catch (Exception e) {
							Log2.error("Could not complete request to legacy JSON API", e);
							callback.onResult(2, null);
						}
						break;
					// A 404 becomes 4. The flow forwards it with a null result, so
					// joinGlobalWebinar reports it as 2.
					case 404:
						// 404 Not Found
						callback.onResult(4, null);
						break;
					default:
						callback.onResult(2, null);
						break;
				}
			}
		});
	}

	@Override
	public void joinWithKeyAndToken(String webinarKey, String attendeeId, String machineId,
									final ResponseCallback callback) {
		AttendeeRegisterResource attendeeRegisterResource = new AttendeeRegisterResource();
		RestClient restClient = new RestClient();

		Map<String, String> params = new HashMap<String, String>();
		params.put(AttendeeRegisterResource.AttendeeRegisterParam.WebinarKey.toString(), webinarKey);
		params.put(AttendeeRegisterResource.AttendeeRegisterParam.AttendeeId.toString(), attendeeId);
		params.put(AttendeeRegisterResource.AttendeeRegisterParam.MachineId.toString(), machineId);

		attendeeRegisterResource.prepare(ServiceDefaults.getInstance().getGlobalServiceUrl(), params);

		restClient.send(attendeeRegisterResource, new ResponseListener() {
			@Override
			public void onResponse(HttpResponse response) {

				switch (response.statusCode) {
					// Only 201 counts as success here; a 200 falls to the default case and reports
					// 2.
					case 201:
						// It worked- Created ( return is null )
						callback.onResult(1, null);
						break;
					case 404:
						// 404 Not Found
						callback.onResult(4, null);
						break;
					// A 409 becomes 8. The flow records it as a duplicate attendee and passes it
					// on together with its state.
					case 409:
						// 409 Conflict
						callback.onResult(8, null);
						break;
					default:
						callback.onResult(2, null);
						break;
				}
			}
		});
	}

	@Override
	public void leave(String webinarKey, ResponseCallback callback) {
		// The same info request as joinById, but keyed by webinar key with the id left null.
		fetchWebinarInfo(null, webinarKey, callback);
	}

	@Override
	public void leaveWithKey(String webinarKey, String email, ResponseCallback callback) {
		// Looks up the registrant by email alone, so a 404 here always reports 15.
		lookupRegistrant(webinarKey, null, email, callback);
	}

	@Override
	public void end(String webinarKey, final ResponseCallback callback) {

		AudioDetailsResource audioDetailsResource = new AudioDetailsResource();
		RestClient restClient = new RestClient();

		Map<String, String> params = new HashMap<String, String>();
		params.put(AudioDetailsResource.AudioDetailsParam.WebinarKey.toString(), webinarKey);

		audioDetailsResource.prepare(ServiceDefaults.getInstance().getGlobalServiceUrl(), params);

		restClient.send(audioDetailsResource, new ResponseListener() {
			@Override
			public void onResponse(HttpResponse response) {
				// Main return is an AudioInfo Object
				switch (response.statusCode) {
					case 200:
						try {
							AudioInfoDataAdapter audioInfoDataAdapter = new AudioInfoDataAdapter();
							audioInfoDataAdapter.setAudioInfo(new JSONObject(response.body), true);
							AudioSettings audioSettings = audioInfoDataAdapter.getAudioInfo();
							callback.onResult(1, audioSettings);
						} catch (Exception e) {
							Log2.error("Could not complete request to legacy JSON API", e);
							callback.onResult(2, null);
						}
						break;
					case 404:
						// 404 Not Found
						callback.onResult(3, null);
						break;
					default:
						callback.onResult(2, null);
						break;
				}
			}
		});

	}

	@Override
	public void endWithKey(String webinarKey, String attendeeIdentifier, ResponseCallback callback) {
		// Looks up the registrant by user id alone; a 404 reports 16 whenever the id passed is
		// non-null.
		lookupRegistrant(webinarKey, attendeeIdentifier, null, callback);
	}
}
