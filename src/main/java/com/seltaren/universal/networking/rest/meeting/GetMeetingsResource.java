/*
 * Builds an authenticated GET that either fetches one meeting by id or lists meetings starting
 * from an offset.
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
public class GetMeetingsResource extends RestResource
{
	public enum Params { Offset, MeetingId }

	public GetMeetingsResource()
	{
		_httpMethod = HttpRequest.HttpMethod.GET;
		_resourceURI = null;
	}
	
	@Override
	public void constructFrom(String serviceUri, Map<String, String> resourceParams)
	{
		String offset = resourceParams.get(Params.Offset.name());

		// A missing or empty Offset becomes "0", so the list query ends in ?offset=0.
		if(offset == null || offset.equals(""))
			 offset = "0";
		
		String meetingPath = null;
		// A MeetingId key takes priority, and Offset is then unused; e.g. MeetingId 42 gives
		// /meeting/rest/meetings/42.
		if ((resourceParams != null) && (resourceParams.containsKey(Params.MeetingId.name()))) {
			meetingPath = "/meeting/rest/meetings/" + resourceParams.get(Params.MeetingId.name()); 
		} else {
			meetingPath = "/meeting/rest/meetings?offset=" + offset; 
		}
		
		try
		{
			_resourceURI = new URI(serviceUri + meetingPath);
		}
		catch (URISyntaxException e)
		{
			Log.error("Unable to create URI for resource Meetings", e);
		}
	}
}
