/*
 * Builds an authenticated GET that returns one meeting when MeetingId is given and the whole
 * meeting collection otherwise.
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
public class GlobalGetMeetingsResource extends RestResource
{
	public enum Params { MeetingId }

	public GlobalGetMeetingsResource()
	{
		_httpMethod = HttpRequest.HttpMethod.GET;
	}

	@Override
	public void constructFrom(String serviceUri, Map<String, String> resourceParams)
	{
		String meetingId = resourceParams.get(Params.MeetingId.name());
		String uri = "";
		// Only a null id selects the collection; an empty string gives /meeting/rest/2/meetings//.
		// Both paths end in a slash.
		if (meetingId != null)
		{
			uri = "/meeting/rest/2/meetings/"+meetingId+"/";
		}
		else
		{
			uri = "/meeting/rest/2/meetings/";
		}

		try
		{
			_resourceURI = new URI(serviceUri + uri );
		}
		catch (URISyntaxException e)
		{
			Log.error("Unable to create URI for resource Meetings", e);
		}
	}
}
