/*
 * Builds a POST request to the service's log path. The JSON body copies every map entry as a
 * string field, except the entries key, whose value is parsed as a JSON object and wrapped in a
 * one-element array. Params names the keys that callers are expected to supply.
 */
package com.seltaren.universal.networking.rest.logging;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.networking.rest.RestResource;
import com.seltaren.universal.networking.transport.HttpRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogResource extends RestResource
{
	public enum Params
	{
		ls_source,
		ls_component,
		LocalTimeInMillis,
		MachineID,
		G2MAppVersion,
		FormFactor,
		BuildType,
		Radio,
		Manufacturer,
		Model,
		OSVersion,
		Product, 
		CpuABI,
		
		sessionTrackingId,
		ApplicationState,
		
		//all the logs come in this list
		entries 
	}
	
	public LogResource()
	{
		_httpMethod = HttpRequest.HttpMethod.POST;
	}
	
	@Override
	public void constructFrom(String serviceUri, Map<String, String> resourceParams)
	{
		try
		{
			_resourceURI = new URI(serviceUri+"/log");
		}
		catch (URISyntaxException e)
		{
			Log.error("Unable to create URI for resource LogResource (log)", e);
		}
		
		// Runs even if the URI failed to parse, so the body can be set while _resourceURI stays
		// unset.
		construct(resourceParams);
	}

	private void construct(Map<String, String> resourceParams)
	{
		JSONObject obj = new JSONObject();
		try
		{
			Iterator<Entry<String, String>> iter = resourceParams.entrySet().iterator();
			while (iter.hasNext())
			{
				Entry<String, String> entry = iter.next();
				// Example: an entries value of {"msg":"x"} is sent as "entries":[{"msg":"x"}]. If
				// that value is not valid JSON, the JSONException skips the assignment below, and
				// _resourceBody is not set for the whole request.
				if(entry.getKey().equals(Params.entries.name()))
				{
					JSONArray dummy = new JSONArray();
					JSONObject jsonObj = new JSONObject(entry.getValue());
					dummy.put(jsonObj);
					obj.put(Params.entries.name(), dummy);
				}
				else
				{
					obj.put(entry.getKey(),  entry.getValue());
				}
			}
			
			_resourceBody = obj.toString();
		}
		catch (JSONException e)
		{
			Log.error("Unable to create JSON object for LogResource", e);
		}
	}
}
