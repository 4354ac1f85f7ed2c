package com.seltaren.universal.networking.rest;

import com.seltaren.universal.networking.transport.HttpRequest;

import java.net.URI;
import java.util.Map;

/**
 * A resource describes its outgoing request (URI, method, token, body, headers). Through
 * constructFrom, the same object is then filled from the response JSON and headers.
 */
public interface IRestResource
{
    /**
     * @return the resource URI that appears behind the host.
     */
    URI getResourceUri();

    /**
     * @return The HTTP method to use to request this resource
     */
    HttpRequest.HttpMethod getResourceHttpMethod();
    
    /**
     * @return The delegation token for the request
     */
    String getDelegationToken();
    
    /**
     * @return The body of the HTTP request
     */
    String getResourceRequestBody();
    
    /**
     * @return The headers for the HTTP request
     */
    Map<String, String> getResourceHeaders();
    
    /**
     * Constructs the resource from a block of raw JSON extracted
     * from an HTTP response.
     * 
     * @param rawJSON Pre-formatted JSON text.
     * @param headers HTTP headers from the response
     */
    void constructFrom( String rawJSON, Map<String, String> headers );
}
