/*
 * Builds the GET endpoint for a session-info lookup keyed by a meeting id. The constructor fixes
 * the HTTP method and leaves the inherited URI null. constructFrom must run before the URI can be
 * used; it joins the given domain with a path built from the MeetingId entry of the parameter map.
 */
package com.seltaren.universal.networking.rest.service;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.networking.rest.RestResource;
import com.seltaren.universal.networking.transport.HttpRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

public class ServiceResolverResource extends RestResource {
	public ServiceResolverResource() {
		_httpMethod = HttpRequest.HttpMethod.GET;
		_resourceURI = null;
	}


    /*************************************************************************************************
     * Name:        constructFrom()
     * Description: See RestResource interface
     **************************************************************************************************/
    @Override
    public void constructFrom(String domain, Map<String, String> resourceParamMap)
    {    	
        // The key is the enum constant's name, so the map must use the text MeetingId. If the key
        // is absent, the value is null and String.format writes it as the text null.
        String meetingId = resourceParamMap.get(Params.MeetingId.name());
        
        try
        {
            _resourceURI = new URI(domain + String.format("/g2m/sessioninfo/%s", meetingId));
        }
        catch (URISyntaxException e)
        {
            // A malformed result is only logged, and _resourceURI keeps its earlier value, which
            // is null on a fresh instance.
            Log.error("Unable to create URI for resource WebinarInfoResource", e);
        }
    }
    
    /*************************************************************************************************
     * Name:        Params
     * Description: These keys define the possible parameters recognized by ServiceResolverResource
     *************************************************************************************************/
    public enum Params
    {
    	MeetingId
    }
    
    public enum ServiceId {
    	ISL1,
    	G2W1,
    	G2MP1,
    	G2MP2,
    	G2MP3,
    	G2MP4
    }
}
