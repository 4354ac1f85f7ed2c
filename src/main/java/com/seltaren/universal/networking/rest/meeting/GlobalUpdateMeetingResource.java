/*
 * Builds a PUT that updates one meeting, sending the body assembled by GlobalMeetingResource to
 * that meeting's path.
 */
package com.seltaren.universal.networking.rest.meeting;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.networking.transport.HttpRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

public class GlobalUpdateMeetingResource extends GlobalMeetingResource
{	
	public GlobalUpdateMeetingResource()
	{
		_httpMethod = HttpRequest.HttpMethod.PUT;
	}

	@Override
	public void constructFrom(String serviceUri, Map<String, String> resourceParams)
	{
		String meetingID = resourceParams.get(Params.MEETINGID.name());
		String uri = serviceUri;
        // Without MEETINGID the URI is the bare service URI rather than a meeting path. With id 42
        // it ends in /meeting/rest/2/meetings/42/. The parent does not put the id into the body.
        if( meetingID != null )
        	uri += "/meeting/rest/2/meetings/" + meetingID + "/";
		try
		{
			_resourceURI = new URI(uri);
		}
		catch (URISyntaxException e)
		{
			Log.error("Unable to create URI for resource GlobalMeetingResource", e);
		}
		
		super.constructFrom(serviceUri, resourceParams);
	}
}
