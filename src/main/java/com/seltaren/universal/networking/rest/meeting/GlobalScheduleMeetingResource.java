/*
 * Builds a POST that creates a meeting at the global meetings collection path, using the JSON body
 * assembled by GlobalMeetingResource.
 */
package com.seltaren.universal.networking.rest.meeting;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.networking.transport.HttpRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

public class GlobalScheduleMeetingResource extends GlobalMeetingResource
{	
	public GlobalScheduleMeetingResource()
	{
		_httpMethod = HttpRequest.HttpMethod.POST;
	}

	@Override
	public void constructFrom(String serviceUri, Map<String, String> resourceParams)
	{
		try
		{
			_resourceURI = new URI(serviceUri+"/meeting/rest/2/meetings/");
		}
		catch (URISyntaxException e)
		{
			Log.error("Unable to create URI for resource GlobalMeetingResource", e);
		}
		
		// Called after the URI is set. The parent only writes _resourceBody, so this order leaves
		// the URI untouched.
		super.constructFrom(serviceUri, resourceParams);
	}	
}
