/*
 * Builds an authenticated GET of the organizer settings path under the service URI; no parameters
 * or body are used.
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
public class GetOrganizerSettingsResource extends RestResource
{
	public GetOrganizerSettingsResource()
	{
		_httpMethod = HttpRequest.HttpMethod.GET;
	}

	@Override
	public void constructFrom(String serviceUri, Map<String, String> resourceParams)
	{
		try
		{
			// A parse failure is only logged, and this method then leaves _resourceURI unassigned;
			// no body is set in either case.
			_resourceURI = new URI(serviceUri + "/meeting/rest/2/settings/");
		}
		catch (URISyntaxException e)
		{
			Log.error("Unable to create URI for resource AttendeeInfoResource", e);
		}
	}
}
