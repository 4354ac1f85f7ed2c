/*
 * Builds a DELETE of one meeting by its MEETINGID. It reuses the key names of
 * GlobalMeetingResource but not its JSON body.
 */
package com.seltaren.universal.networking.rest.meeting;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.networking.transport.HttpRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

public class GlobalDeleteMeetingResource extends GlobalMeetingResource
{
	public GlobalDeleteMeetingResource()
	{
		_httpMethod = HttpRequest.HttpMethod.DELETE;
	}

	@Override
	public void constructFrom(String serviceUri, Map<String, String> resourceParams)
	{
		// This override does not call the parent, so no body is built. A missing id puts the text
		// null into the path.
		String meetingID = resourceParams.get(Params.MEETINGID.name());
		try
		{
			_resourceURI = new URI(serviceUri+"/meeting/rest/2/meetings/"+meetingID+"/");
		}
		catch (URISyntaxException e)
		{
			Log.error("Unable to create URI for resource GlobalMeetingResource", e);
		}
	}
}
