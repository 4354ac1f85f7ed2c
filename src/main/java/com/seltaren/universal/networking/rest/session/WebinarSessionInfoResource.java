/*
 * Describes the GET request for a webinar's session info. After construction the inherited URI is
 * null. constructFrom fills it from the domain, placing the WebinarKey entry in the path and
 * passing the SourceIpAddress entry as the sourceAddress query value.
 */
package com.seltaren.universal.networking.rest.session;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.networking.rest.RestResource;
import com.seltaren.universal.networking.transport.HttpRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

public class WebinarSessionInfoResource extends RestResource
{
    public WebinarSessionInfoResource()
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
        String webinarKey     = resourceParamMap.get(Params.WebinarKey.name());
        String sourceIpAddress     = resourceParamMap.get(Params.SourceIpAddress.name());
        
        try
        {
            // For key K and address S the path is /api/webinars/K/sessionInfo?sourceAddress=S.
            // Both values go in unescaped, and a missing entry appears as the text null.
            _resourceURI = new URI(domain + String.format("/api/webinars/%s/sessionInfo?sourceAddress=%s", webinarKey, sourceIpAddress));
        }
        catch (URISyntaxException e)
        {
            // The exception is logged and swallowed, so _resourceURI keeps its earlier value.
            Log.error("Unable to create URI for resource EmailRegisteredResource", e);
        }
    }
    
    /*************************************************************************************************
     * Name:        Params
     * Description: These keys define the possible parameters recognized by WebinarSessionInfoResource
     *************************************************************************************************/
    public enum Params
    {
    	WebinarKey,
    	SourceIpAddress
    }
}
