/*
 * Resource pointing at the base server URL plus "/g2m/buildMappings"; it ignores the parameters
 * and keeps the inherited GET method, empty body and empty headers.
 */
package com.seltaren.universal.networking.rest.android;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.networking.rest.RestResource;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

public class BuildNumberToCPVMappingResource extends RestResource {

    @Override
    public void constructFrom(String baseServerURL, Map<String, String> parameters) {
        try {
            _resourceURI = new URI(baseServerURL + "/g2m/buildMappings");
              
        } catch (URISyntaxException e) {
            // Syntax errors are only logged, which leaves _resourceURI unset for any later
            // getResourceUri call.
            Log.error("Unable to create URI for resource BuildNumberToCPVMappingResource", e);
        }
    }
}
