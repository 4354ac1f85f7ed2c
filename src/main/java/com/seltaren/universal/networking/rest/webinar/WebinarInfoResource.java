/*
 * Prepares a GET for the details of one webinar, looked up either by an ID query parameter or by
 * the key in the path.
 */
package com.seltaren.universal.networking.rest.webinar;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.networking.rest.RestResource;
import com.seltaren.universal.networking.transport.HttpRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

public class WebinarInfoResource extends RestResource {
    public enum Params {
        WebinarId, WebinarKey
    }

    public WebinarInfoResource() {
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
        String webinarId = resourceParams.get(Params.WebinarId.name());

        try {
            String uriPath;
            // WebinarId wins when both are given; ID 55 gives /api/webinars?id=55 and key K gives
            // /api/webinars/K, neither encoded. With both missing the path ends in /null.
            if (webinarId != null) {
                uriPath = "/api/webinars" + "?id=" + webinarId;
            }
            else {
                uriPath = "/api/webinars" + "/" + webinarKey;
            }

            _resourceURI = new URI(apiBaseUri + uriPath);
        }
        catch (URISyntaxException e) {
            // A URI syntax error is only logged and leaves _resourceURI null.
            Log.error("Unable to create URI for resource WebinarInfoResource", e);
        }
    }
}
