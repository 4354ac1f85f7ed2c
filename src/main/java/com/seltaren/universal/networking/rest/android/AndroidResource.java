/*
 * Resource whose URI is the base server URL with "/g2m/android" appended; it ignores the
 * parameters and keeps the inherited GET method and empty body.
 */
package com.seltaren.universal.networking.rest.android;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.networking.rest.RestResource;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

public class AndroidResource extends RestResource {

    @Override
    public void constructFrom(String baseServerURL, Map<String, String> parameters) {
        try {
            _resourceURI = new URI(baseServerURL + "/g2m/android");
            
        } catch (URISyntaxException e) {
            // On a malformed base URL this is only logged, so the URI stays unset.
            Log.error("Unable to create URI for resource AndroidResource", e);
        }
    }
}
