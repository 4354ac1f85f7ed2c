/*
 * Posts an attendee's details to the global meeting or webinar endpoint and reports the outcome as
 * an integer code. getSessionService lazily creates one shared instance. addAttendeeInfo turns all
 * its arguments into string query parameters, always sends IsLegacy as false, picks the URL by
 * isWebinar, and maps the HTTP status in the response callback.
 */
package com.seltaren.universal.services;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.networking.COLServicesURL;
import com.seltaren.universal.networking.rest.IRestResource;
import com.seltaren.universal.networking.rest.IRestResponseListener;
import com.seltaren.universal.networking.rest.RestRequest;
import com.seltaren.universal.networking.rest.meeting.AttendeeInfoResource;
import com.seltaren.universal.networking.transport.HttpResponse;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class SessionService implements ISessionService {

	/**
	 * Created on the first getSessionService call.
	 */
	private static ISessionService _sessionService;

	public static ISessionService getSessionService() {

		if (_sessionService == null) {
			_sessionService = new SessionService();
		}

		return _sessionService;
	}

	private SessionService() {
	}

	@Override
	public void addAttendeeInfo(final String meetingId, long sessionKey,
			String machineId, int participantId, String name, String email,
			final boolean isWebinar, final String webinarKey, final String sourceIp,
			final IServiceResponseListener responseListener) {

		Map<String, String> queryParams = new HashMap<String, String>();

		queryParams.put(AttendeeInfoResource.Params.IsWebinar.name(),
				Boolean.toString(isWebinar));
		queryParams.put(AttendeeInfoResource.Params.MeetingId.name(),meetingId);

		// Numbers are sent as decimal text; for example, a session key of 123 becomes "123".
		queryParams.put(AttendeeInfoResource.Params.SessionInfoSessionKey.name(),
				Long.toString(sessionKey));
		queryParams.put(AttendeeInfoResource.Params.MachineId.name(), machineId);

		queryParams.put(AttendeeInfoResource.Params.ParticipantId.name(),
				Integer.toString(participantId));
		queryParams.put(AttendeeInfoResource.Params.Name.name(), name);
		queryParams.put(AttendeeInfoResource.Params.Email.name(), email);

		queryParams.put(AttendeeInfoResource.Params.WebinarKey.name(), webinarKey);

		queryParams.put(AttendeeInfoResource.Params.SourceIp.name(), sourceIp);
		
		queryParams.put(AttendeeInfoResource.Params.IsLegacy.name(), Boolean.toString(false));

		IRestResource resource;

		resource = new AttendeeInfoResource();

		COLServicesURL.getInstance().getLegacyBrokerURL();

		RestRequest request = new RestRequest();
		// isWebinar chooses both the IsWebinar parameter and the target URL, so the two always
		// agree.
		resource.constructFrom(isWebinar ? COLServicesURL.getInstance().getGlobalWebinarURL()
				: COLServicesURL.getInstance().getGlobalMeetingURL(), queryParams);

		request.doRequest(resource, new IRestResponseListener() {
			@Override
			public void handleResponse(HttpResponse httpResponse) {

				// 200 and 201 keep code 1, 404 gives 4, and any other status, for example 500,
				// gives 2 and is logged with its status.
				int result = 1;

				switch (httpResponse.responseCode) {
				case HttpURLConnection.HTTP_OK:
				case HttpURLConnection.HTTP_CREATED:
					break;
				case HttpURLConnection.HTTP_NOT_FOUND:
					result = 4;
					break;
				default:
					result = 2;
					Log.error("SessionService: Error making addAttendeeInfo request, httpResponse: "+ httpResponse.responseCode);
					break;
				}
				// The listener is called without a null check, so callers must supply one.
				responseListener.processResponse(result, null);
			}

		});

	}

}
