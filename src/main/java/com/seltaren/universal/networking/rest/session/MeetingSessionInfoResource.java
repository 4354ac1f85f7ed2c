/*
 * Describes the GET request that fetches a meeting's session record. Callers create the resource,
 * then call constructFrom with a domain and a map keyed by Params names. It appends
 * /meeting/rest/meetings/<id>/session to the domain and stores the result as the inherited URI.
 */
package com.seltaren.universal.networking.rest.session;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.networking.rest.RestResource;
import com.seltaren.universal.networking.transport.HttpRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

public class MeetingSessionInfoResource extends RestResource
{
    public MeetingSessionInfoResource()
    {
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
        String meetingId = resourceParamMap.get(Params.MeetingId.name());
        
        // For meeting id 42 the path is /meeting/rest/meetings/42/session. The id is inserted
        // without escaping, so characters that are illegal in a URI make the constructor below
        // throw.
        String path = "/meeting/rest/meetings/" + meetingId + "/session";
        
        try
        {
            _resourceURI = new URI(domain + path);
        }
        catch (URISyntaxException e)
        {
            // The failure is logged, not thrown, so _resourceURI stays as it was, which is null
            // after construction.
            Log.error("Unable to create URI for resource Meetings", e);
        }
    }
    
    /*************************************************************************************************
     * Name:        Params
     * Description: These keys define the possible parameters recognized by MeetingSessionInfoResource
     *************************************************************************************************/
    public enum Params
    {
    	MeetingId
    }
}
