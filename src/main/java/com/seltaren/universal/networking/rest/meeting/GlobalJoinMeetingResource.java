/*
 * Builds a GET for one meeting's details by MeetingId. Unlike GlobalGetMeetingsResource, this
 * class carries no @AuthenticationRequired annotation.
 */
package com.seltaren.universal.networking.rest.meeting;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.networking.rest.RestResource;
import com.seltaren.universal.networking.transport.HttpRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

public class GlobalJoinMeetingResource extends RestResource
{
	public enum Params { MeetingId }

	public GlobalJoinMeetingResource()
	{
		_httpMethod = HttpRequest.HttpMethod.GET;
	}

	@Override
	public void constructFrom(String serviceUri, Map<String, String> resourceParams)
	{
		String meetingID = resourceParams.get(Params.MeetingId.name());
		try
		{
			// Unlike GlobalGetMeetingsResource, this path has no trailing slash, e.g. id 42 gives
			// /meeting/rest/2/meetings/42.
			_resourceURI = new URI(serviceUri+"/meeting/rest/2/meetings/" + meetingID);
		}
		catch (URISyntaxException e)
		{
			Log.error("Unable to create URI for resource AttendeeInfoResource", e);
		}
	}
}
