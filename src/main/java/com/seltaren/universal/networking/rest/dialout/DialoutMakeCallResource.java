/*
 * Builds a POST request that asks the dial-out service to place a call. constructFrom sets the URI
 * to the service's v1 calls path and then turns the caller's string parameters into a JSON body.
 * Params lists the JSON keys that callers put in the map. isLegacy is converted so that it is sent
 * as a JSON boolean rather than a string.
 */
package com.seltaren.universal.networking.rest.dialout;

import com.seltaren.universal.helpers.VersionCheck;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.networking.rest.RestResource;
import com.seltaren.universal.networking.transport.HttpRequest;
import com.crashlytics.android.Crashlytics;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DialoutMakeCallResource extends RestResource
{	
	/**
	 * Each constant's toString gives the wire key, e.g. PHONE_NUMBER.toString() is "number", so
	 * map keys must be built with toString() and not name(), which would give "PHONE_NUMBER".
	 */
	public enum Params { 
		MEETING_ID("meetingID"),
		MEETING_TITLE("meetingTitle"),
		MEETING_ISLEGACY("isLegacy"),
		CALLER_NAME("callerName"),
		PHONE_NUMBER("number"),
		AUDIO_PIN("audioPin"),
        PRODUCT("product");
		
		Params(String s) { _name = s; }
		public String toString() { return _name; }

		private String _name;
	};
	
	public DialoutMakeCallResource()
	{
		_httpMethod = HttpRequest.HttpMethod.POST;
	}
	
	@Override
	public void constructFrom(String serviceUri, Map<String, String> resourceParams) 
	{
		try
		{
			_resourceURI = new URI( serviceUri + "/v1/calls");
			// Only reached when the URI parses. On URISyntaxException the body is never set; the
			// failure is logged, and in release builds it is also reported to Crashlytics.
			setResourceBody(resourceParams);
		}
		catch (URISyntaxException e)
		{
			Log.error("Unable to create URI for resource DialoutMakeCallResource", e);
            if (VersionCheck.getInstance().isReleaseVersion())
            {
                Crashlytics.logException(e);
            }
		}
	}

	private void setResourceBody(Map<String, String> resourceParams)
	{
		// IsLegacy must be sent as a boolean, otherwise it will be treated as a string.
        // So we extract it and add it to the JSON object after creating it.
        boolean isLegacy = Boolean.valueOf(resourceParams.get(Params.MEETING_ISLEGACY.toString()));
        // This removes the key from the caller's own map, so the map no longer holds isLegacy
        // after the call. A missing value, or any value other than case-insensitive "true", gives
        // false: "TRUE" gives true, but "yes" gives false.
        resourceParams.remove(Params.MEETING_ISLEGACY.toString());
        
		JSONObject obj = new JSONObject(resourceParams);
		try
		{
            obj.put(Params.MEETING_ISLEGACY.toString(), isLegacy);
		} 
        catch (JSONException e)
		{
			Log.error("JSON Error", e);
            if (VersionCheck.getInstance().isReleaseVersion())
            {
                Crashlytics.logException(e);
            }
		}
		_resourceBody = obj.toString();
	}
}
