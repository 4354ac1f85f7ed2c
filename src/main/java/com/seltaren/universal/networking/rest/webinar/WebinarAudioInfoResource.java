/*
 * Prepares a GET for the audio connection details of a webinar, with the webinar key as the only
 * variable path segment.
 */
package com.seltaren.universal.networking.rest.webinar;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.networking.rest.RestResource;
import com.seltaren.universal.networking.transport.HttpRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

public class WebinarAudioInfoResource extends RestResource {
    public enum Params {
        WebinarKey
    }

    public WebinarAudioInfoResource() {
        super();
        _httpMethod = HttpRequest.HttpMethod.GET;
        _resourceURI = null;
    }

    /* (non-Javadoc)
     * @see com.seltaren.universal.networking.rest.RestResource#constructFrom(java.lang.String, java.util.Map)
     */
    @Override
    public void constructFrom(String apiBaseUri, Map<String, String> resourceParams) {
        String webinarKey = resourceParams.get(Params.WebinarKey.name());

        try {
            String uriPath;
            // The key is not encoded; key 77 gives /api/webinars/77/audioConnection, and a missing
            // key gives the segment null.
            uriPath = String.format("/api/webinars/%s/audioConnection", webinarKey);

            _resourceURI = new URI(apiBaseUri + uriPath);
        }
        catch (URISyntaxException e) {
            // A URI syntax error is only logged, leaving _resourceURI null from the constructor.
            Log.error("Unable to create URI for resource RegisterMachineIdResource", e);
        }
    }
}
