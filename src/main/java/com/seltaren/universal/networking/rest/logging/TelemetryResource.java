/*
 * Builds a POST to the service's report path. The body is the prebuilt string passed under
 * RESOURCE_BODY, and routing headers are taken from EndpointInfo.
 */
package com.seltaren.universal.networking.rest.logging;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.networking.rest.RestResource;
import com.seltaren.universal.networking.transport.HttpRequest;
import com.seltaren.universal.services.util.EndpointInfo;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

public class TelemetryResource extends RestResource
{
	public static final String RESOURCE_BODY = "ResourceBody";

	public TelemetryResource()
	{
		_httpMethod = HttpRequest.HttpMethod.POST;
	}

	@Override
	public void constructFrom(String serviceUri, Map<String, String> resourceParams)
	{
		try
		{
			_resourceURI = new URI(serviceUri+"/report");
		}
		catch (URISyntaxException e)
		{
			Log.error("Unable to create URI for resource TelemetryResource", e);
		}
		
		String body = resourceParams.get(RESOURCE_BODY);
		// Without a body, no headers or body are set, but the URI built above is kept.
		if(body == null)
		{
			Log.error("Null body in resource TelemetryResource.  ");
			return;
		}

		// Headers are added only when a body exists. X-Topic and X-Source are read from
		// EndpointInfo on each call.
		_headers.put("X-Topic", EndpointInfo.getQueueName());
		_headers.put("X-Source", EndpointInfo.getProductIdentity());
		_headers.put("X-SourceType", "ep_telemetry_0");
		_resourceBody = body; 
	}
}
