/*
 * Builds the legacy meeting-info request URI from a host and a parameter map. It keeps the map so
 * that LegacyJSONRequest, through getResourceParams, can rebuild the same request against a
 * redirect host.
 */
package com.seltaren.universal.networking.rest.meeting;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.networking.rest.AuthenticationRequired;
import com.seltaren.universal.networking.rest.RestResource;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * A class that represents the resource of meetings
 */
@AuthenticationRequired
public class LegacySessionInfoResource extends RestResource {

	private Map<String,String> _params;
	
	public enum Params {
		MeetingID, PhoneInfo, UserID, MachineID, First, Last, Email
	}

	private void addParamToQueryStringBuffer(StringBuffer sb, String name, String value) {
		// Null values are skipped. Values are percent-encoded, so '&' and '=' stay within the value.
		if (value != null) {
			sb.append("&");
			sb.append(name.toString());
			sb.append("=");
			try {
				// URLEncoder uses form encoding, which turns spaces into "+". The replace makes "a
				// b" become "a%20b".
				sb.append(URLEncoder.encode(value, "UTF-8").replace("+", "%20"));
			} catch (UnsupportedEncodingException e) {
				sb.append(value);
			}
		}
	}

	@Override
	public void constructFrom(String resourcePath, Map<String, String> params) {
		/*
		 * Cache the params for any potential legacy JSON API re-requests
		 */
		_params = params;
		
		// MeetingID goes into the path, and the loop below also repeats it in the query string.
		String path = "/meeting" + "/getInfo" + "/" + params.get(Params.MeetingID.name());
		StringBuffer queryString = new StringBuffer("android=true");

		for (String param : params.keySet()) {
			addParamToQueryStringBuffer(queryString, param, params.get(param));
		}

		try {
			// Scheme defaults to "https"
			String uriScheme = "https";
			URI resUri = new URI(resourcePath);
			if (resUri.getScheme() != null)
				uriScheme = resUri.getScheme();
			// A bare host name with no scheme parses as a path with no host, so the whole string
			// is used as the authority and the scheme stays https.
			String uriAuthority = (resUri.getHost() != null) ? resUri.getAuthority() : resourcePath;

			URI uri = new URI(uriScheme, uriAuthority, path, null, null);
			_resourceURI = new URI(uri.toString() + "?" + queryString.toString());
		} catch (URISyntaxException e) {
			Log.error("Unable to create URI for resource AttendeeInfoResource", e);
		}
	}
	
	/**
	 * Returns the map stored by constructFrom, or null before constructFrom is called.
	 */
	public Map<String,String> getResourceParams() {
		return _params;
	}
	
}
