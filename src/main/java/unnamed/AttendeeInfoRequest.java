/*
 * Prepares an attendee request whose path, HTTP method and JSON body shape depend on two boolean
 * params, IsLegacy and IsWebinar. prepare picks one of three attendee types, copies the MeetingId
 * and MachineId params into headers, and calls buildBody. It then formats the session or webinar
 * key into the path. Legacy requests POST a body wrapped under "attendee", webinar requests POST a
 * flat body that adds sourceIp, and global meetings PUT a flat body.
 */
package unnamed;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AttendeeInfoRequest extends BaseRestRequest {
	/**
	 * Chosen once per prepare call and passed to buildBody to select the body layout.
	 */
	enum AttendeeType { Legacy, GlobalMeeting, GlobalWebinar };
	
	private final static HttpRequest.HttpMethod legacyMethod = HttpRequest.HttpMethod.POST;
	private final static HttpRequest.HttpMethod updateMethod = HttpRequest.HttpMethod.PUT;
	private final static HttpRequest.HttpMethod webinarMethod = HttpRequest.HttpMethod.POST;

	/**
	 * Every prepare call overwrites this PUT.
	 */
	public AttendeeInfoRequest() {
		// Default to the method used for global meetings.
		method = HttpRequest.HttpMethod.PUT;
	}
	
	public enum AttendeeField {
		IsWebinar,
		ParticipantId,
		Name,
		Email,
		MachineId,
		IsLegacy,
		MeetingId,
		WebinarKey,
		SessionInfoSessionKey,
		SourceIp,
	}

	private void buildBody(Map<String, String> params, AttendeeType type) {
		JSONObject attendee = new JSONObject();
		JSONObject root = new JSONObject();

		try {
			attendee.put("participantId", params.get(AttendeeField.ParticipantId.name()));
			attendee.put("name", params.get(AttendeeField.Name.name()));
			attendee.put("email", params.get(AttendeeField.Email.name()));
			if (type == AttendeeType.GlobalWebinar)
				attendee.put("sourceIp", params.get(AttendeeField.SourceIp.name()));
			
			// Legacy requires one more level of indirection.
			if (type == AttendeeType.Legacy)
				root.put("attendee", attendee);
			else
				root = attendee;
		} catch (JSONException e) {
			// A failed put is only logged. If it fails before the type branch, root is still the
			// empty object and body becomes "{}".
			Log2.error("Unable to create JSON objects", e);
		}

		body = root.toString();
	}

	@Override
	public void prepare(String endPoint, Map<String, String> params) {
		String relative = "";
		String sessionKey = "";
		AttendeeType type = AttendeeType.GlobalMeeting;
		// parseBoolean yields false for a missing or non-"true" value, so absent flags select the
		// global meeting branch; IsLegacy wins when both flags are true.
		boolean isLegacy = Boolean.parseBoolean(params.get(AttendeeField.IsLegacy.name()));
		boolean isWebinar = Boolean.parseBoolean(params.get(AttendeeField.IsWebinar.name()));
		if (isLegacy) {
			relative = "/meeting/rest/sessions/%s/attendees";
			method = legacyMethod;
			type = AttendeeType.Legacy;
			sessionKey = params.get(AttendeeField.SessionInfoSessionKey.name());
		} else if (isWebinar) {
			relative = "/api/webinars/%s/attendees";
			method = webinarMethod;
			type = AttendeeType.GlobalWebinar;
			sessionKey = params.get(AttendeeField.WebinarKey.name());
		} else {
			relative = "/meeting/rest/sessions/%s/attendees";
			method = updateMethod;
			type = AttendeeType.GlobalMeeting;
			sessionKey = params.get(AttendeeField.SessionInfoSessionKey.name());
		}

		// A missing param stores a null value in the header map.
		headers.put(AttendeeField.MeetingId.name(), params.get(AttendeeField.MeetingId.name()));
		headers.put(AttendeeField.MachineId.name(), params.get(AttendeeField.MachineId.name()));
		buildBody(params, type);

		try {
			uri = new URI(endPoint + String.format(relative, sessionKey));
		} catch (URISyntaxException e) {
			Log2.error("Unable to create URI for resource AttendeeInfoResource", e);
		}
	}
}
