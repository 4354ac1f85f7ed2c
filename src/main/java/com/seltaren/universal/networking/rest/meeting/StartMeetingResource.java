/*
 * Describes the REST call that starts a meeting session: a POST whose URI is built from a base URL
 * and the meeting id passed in the parameter map.
 */
package com.seltaren.universal.networking.rest.meeting;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.networking.rest.AuthenticationRequired;
import com.seltaren.universal.networking.rest.RestResource;
import com.seltaren.universal.networking.transport.HttpRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

@AuthenticationRequired
public class StartMeetingResource extends RestResource
{
	public StartMeetingResource()
	{
		_httpMethod = HttpRequest.HttpMethod.POST;
	}
	
	@Override
	public void constructFrom(String baseUrl, Map<String, String> valueLHSs)
	{
		// With id 123 the URI is the base URL followed by /meeting/rest/meetings/123/session; a
		// missing MeetingId entry puts the text null into the path, and a URISyntaxException
		// leaves _resourceURI unchanged.
		String meetingId = valueLHSs.get(Params.MeetingId.name());
		try
		{
			_resourceURI = new URI(baseUrl + "/meeting/rest/meetings/" + meetingId + "/session");
		}
		catch (URISyntaxException e)
		{
			Log.error("Unable to create URI for resource AttendeeInfoResource", e);
		}
	}

	public enum Params
	{
		MeetingId
	}
}
