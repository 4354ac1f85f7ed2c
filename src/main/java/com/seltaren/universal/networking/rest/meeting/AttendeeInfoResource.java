/*
 * Sends an attendee's identity to the meeting service using one of three request shapes.
 * constructFrom picks the shape by checking IsLegacy first and IsWebinar second. That choice fixes
 * the HTTP method, the path template, and which key fills the session slot in the path. It then
 * copies MeetingId and MachineId into headers, builds the JSON body through setResourceBody, and
 * finally formats the URI.
 */
package com.seltaren.universal.networking.rest.meeting;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.networking.rest.RestResource;
import com.seltaren.universal.networking.transport.HttpRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AttendeeInfoResource extends RestResource
{
	private static final HttpRequest.HttpMethod LEGACY_HTTP_METHOD = HttpRequest.HttpMethod.POST;
	private static final HttpRequest.HttpMethod GLOBAL_WEBINAR_HTTP_METHOD = HttpRequest.HttpMethod.POST;
    private static final HttpRequest.HttpMethod GLOBAL_MEETING_HTTP_METHOD = HttpRequest.HttpMethod.PUT;
	
    /**
     * Internal tag passed from constructFrom to setResourceBody so that the body matches the
     * chosen path.
     */
    private enum ResourceType { Legacy, GlobalMeeting, GlobalWebinar };
    
	public enum Params { IsWebinar, ParticipantId,  Name, Email, MachineId, IsLegacy, MeetingId, WebinarKey, SessionInfoSessionKey, SourceIp };

	public AttendeeInfoResource()
	{
		// Only a default: every branch of constructFrom replaces it with one of the three method
		// constants.
		_httpMethod = HttpRequest.HttpMethod.PUT;
	}

	private static final String LEGACY_CONTEXT_PATH = "/meeting/rest/sessions/%s/attendees";
	private static final String GLOBAL_WEBINAR_CONTEXT_PATH = "/api/webinars/%s/attendees";
    private static final String GLOBAL_MEETING_CONTEXT_PATH = "/meeting/rest/sessions/%s/attendees";
	@Override
	public void constructFrom(String serviceUri, Map<String, String> resourceParams)
	{
		String resourceUri;
        String sessionKey;
        ResourceType resourceType;
        // IsLegacy wins over IsWebinar, so with both set to "true" the legacy path and POST are
        // used. Any value other than case-insensitive "true", including a missing key, counts as
        // false. The fallback is therefore the global meeting branch with PUT.
        if(Boolean.parseBoolean(resourceParams.get(Params.IsLegacy.name())))
        {
            _httpMethod = LEGACY_HTTP_METHOD;
            resourceUri = LEGACY_CONTEXT_PATH;
            resourceType = ResourceType.Legacy;
            sessionKey =  resourceParams.get(Params.SessionInfoSessionKey.name());
        }
        else if(Boolean.parseBoolean(resourceParams.get(Params.IsWebinar.name())))
        {
        	_httpMethod = GLOBAL_WEBINAR_HTTP_METHOD;
        	resourceUri = GLOBAL_WEBINAR_CONTEXT_PATH;
            resourceType = ResourceType.GlobalWebinar;
            sessionKey =  resourceParams.get(Params.WebinarKey.name());
        }
        else
        {
        	_httpMethod = GLOBAL_MEETING_HTTP_METHOD;
        	resourceUri = GLOBAL_MEETING_CONTEXT_PATH;
            resourceType = ResourceType.GlobalMeeting;
            sessionKey =  resourceParams.get(Params.SessionInfoSessionKey.name());
        }
		
        _headers.put(Params.MeetingId.name(), resourceParams.get(Params.MeetingId.name()));
        _headers.put(Params.MachineId.name(), resourceParams.get(Params.MachineId.name()));
        setResourceBody(resourceParams, resourceType);
		
		try
		{
			// The session key replaces %s. A null key is formatted as the text null, e.g.
			// /api/webinars/null/attendees.
			_resourceURI = new URI(serviceUri+String.format(resourceUri, sessionKey));
			
		}
		catch (URISyntaxException e)
		{
			Log.error("Unable to create URI for resource AttendeeInfoResource", e);
		}
	}

	private void setResourceBody( Map<String, String> resourceParams, ResourceType resourceType  )
	{
		JSONObject obj = new JSONObject();
		JSONObject attendeeObject = new JSONObject();
		try
		{
			// In org.json, put with a null value removes the key, so a missing ParticipantId, Name
			// or Email leaves that field out of the body.
			attendeeObject.put("participantId", resourceParams.get(Params.ParticipantId.name()));
			attendeeObject.put("name", resourceParams.get(Params.Name.name()));
			attendeeObject.put("email", resourceParams.get(Params.Email.name()));
			if ( resourceType == ResourceType.GlobalWebinar )
				attendeeObject.put("sourceIp", resourceParams.get(Params.SourceIp.name()));  //source IP is only sent for global webinars.

            // Legacy wraps the fields as {"attendee":{...}}; both global shapes send the fields at
            // the top level.
            if ( resourceType == ResourceType.Legacy )
			    obj.put("attendee", attendeeObject);
            else
                obj = attendeeObject;
		}
		catch (JSONException e)
		{
			Log.error("Unable to create JSON objects", e);
		}
		// Runs even after a JSONException and sends whatever was built so far, which can be {}.
		_resourceBody = obj.toString();
	}
}
