/*
 * Base for the global schedule, update and delete requests. It holds the shared parameter keys,
 * and its constructFrom builds the meeting JSON body by hand from whichever keys are present.
 * Subclasses set the HTTP method and URI, then call this constructFrom when they need a body.
 */
package com.seltaren.universal.networking.rest.meeting;

import com.seltaren.universal.networking.rest.AuthenticationRequired;
import com.seltaren.universal.networking.rest.RestResource;

import java.util.Map;

import org.json.JSONObject;

@AuthenticationRequired
public class GlobalMeetingResource extends RestResource
{
	public enum Params
	{
		MEETINGID, MEETINGTYPE, SUBJECT, STARTTIME, ENDTIME, AUDIO, PRIVATEMESSAGE, TOLLCOUNTRIES, TOLLFREECOUNTRIES, CPV, VPV
	}

	/**
	 * Protected so that only subclasses are created. It sets no HTTP method and leaves that to
	 * them.
	 */
	protected GlobalMeetingResource()
	{
	}

	@Override
	public void constructFrom(String serviceUri, Map<String, String> resourceParams)
	{
		// Assemble the resource body

		_resourceBody = "{\"meetingType\":\"" + resourceParams.get(Params.MEETINGTYPE.name()) + "\",";

		String s = resourceParams.get(Params.SUBJECT.name());
		if (s != null)
		{
			_resourceBody += "\"subject\":" + JSONObject.quote(s) + ",";
		}
		s = resourceParams.get(Params.STARTTIME.name());
		if (s != null)
		{
			// Start and end times are placed between quotes without escaping. Subject and
			// privateMessage, by contrast, go through JSONObject.quote.
			_resourceBody += "\"scheduledStartTime\":\"" + s + "\",";
		}
		s = resourceParams.get(Params.ENDTIME.name());
		if (s != null)
		{
			_resourceBody += "\"scheduledEndTime\":\"" + s + "\",";
		}
		s = resourceParams.get(Params.AUDIO.name());
		if (s != null)
		{
			_resourceBody += "\"audio\":{\"audioType\":\"" + s + "\"";
			String p = resourceParams.get(Params.PRIVATEMESSAGE.name());
			if ((p != null) && (s.equals("private")))
			{
				_resourceBody += ", \"privateMessage\":" + JSONObject.quote(p);
			}
			p = resourceParams.get(Params.TOLLCOUNTRIES.name());
			// Country lists are inserted as raw text, so callers must pass JSON array text. They
			// are added only when the audio type contains "pstn" in any letter case.
			if ((p != null) && (s.toLowerCase().contains("pstn")))
			{
				_resourceBody += ", \"tollCountries\":" + p;
			}
			p = resourceParams.get(Params.TOLLFREECOUNTRIES.name());
			if ((p != null) && (s.toLowerCase().contains("pstn")))
			{
				_resourceBody += ", \"tollFreeCountries\":" + p;
			}

			_resourceBody += "},";
		}
		s = resourceParams.get(Params.CPV.name());
		if (s != null)
		{
			_resourceBody += "\"screenSharing\":{\"commProtocolVersion\":\"" + s + "\"},";
		}
		s = resourceParams.get(Params.VPV.name());
		if (s != null)
		{
			_resourceBody += "\"video\":{\"protocolVersion\":\"" + s + "\"},";
		}
		// Every field ends with a comma, so dropping the last character removes the trailing one.
		// For example, {"meetingType":"x", becomes {"meetingType":"x"}.
		_resourceBody = _resourceBody.substring(0, _resourceBody.length() - 1) + "}";
	}
}
