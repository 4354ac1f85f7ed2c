/*
 * Builds an authenticated GET of the service's options path. The request carries no body and
 * ignores resourceParams.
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
public class GetAccountStatusResource extends RestResource
{
	public GetAccountStatusResource()
	{
		_httpMethod = HttpRequest.HttpMethod.GET;
	}

	@Override
	public void constructFrom(String serviceUri, Map<String, String> resourceParams)
	{
		try
		{
			// The trailing slash is part of the path. If parsing fails, the error is only logged
			// and this method does not assign _resourceURI.
			_resourceURI = new URI(serviceUri + "/rest/2/options/");
		}
		catch (URISyntaxException e)
		{
			Log.error("Unable to create URI for resource AttendeeInfoResource", e);
		}
	}
}
