/*
 * Builds an authenticated POST that starts a session for a meeting. The body carries the
 * screen-sharing and video protocol versions.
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
public class GlobalStartMeetingResource extends RestResource
{
	public enum Params { MeetingId, CPV, VPV }

	
	public GlobalStartMeetingResource()
	{
		_httpMethod = HttpRequest.HttpMethod.POST;
	}

	@Override
	public void constructFrom(String serviceUri, Map<String, String> resourceParams)
	{
		String meetingId = resourceParams.get(Params.MeetingId.name());
		// new Integer throws NumberFormatException when CPV or VPV is missing or not a whole
		// number. Nothing here catches it, so constructFrom stops before the URI is set. Parsed
		// values are sent back as quoted strings, e.g. CPV "07" is sent as "7".
		int cpv = new Integer(resourceParams.get(Params.CPV.name()));
		int vpv = new Integer(resourceParams.get(Params.VPV.name()));
		_resourceBody  = "{\"screenSharing\":{\"commProtocolVersion\":\""+cpv+"\"}, \"video\":{\"protocolVersion\":\""+vpv+"\"}}";
		try
		{
			_resourceURI = new URI(serviceUri+"/meeting/rest/2/meetings/" + meetingId + "/session");
		}
		catch (URISyntaxException e)
		{
			Log.error("Unable to create URI for resource AttendeeInfoResource", e);
		}
	}
}
