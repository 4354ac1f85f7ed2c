/*
 * Prepares a GET for one registrant of a webinar, found either by user ID or by email.
 * constructFrom builds the registrants path from the webinar key and appends a single URL-encoded
 * query parameter through encodeQueryValue.
 */
package com.seltaren.universal.networking.rest.webinar;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.networking.rest.RestResource;
import com.seltaren.universal.networking.transport.HttpRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class RegistrantDetailsResource extends RestResource {
    public enum Params {
        WebinarKey,
        Email,
        UserId
    }

    public RegistrantDetailsResource() {
        super();
        _httpMethod = HttpRequest.HttpMethod.GET;
        _resourceURI = null;
    }

    /* (non-Javadoc)
     * @see com.seltaren.universal.networking.rest.RestResource#constructFrom(java.lang.String, java.util.Map)
     */
    @Override
    public void constructFrom(String apiBaseUri, Map<String, String> resourceParams) {
        // The webinar key is put into the path without encoding.
        String webinarKey = resourceParams.get(Params.WebinarKey.name());
        String email = resourceParams.get(Params.Email.name());
        String userId = resourceParams.get(Params.UserId.name());
        try {
            String uriPath;
            // UserId takes precedence and is sent as registrantId. Email is used only when UserId
            // is absent. The value is URL encoded.
            if (userId != null) {
                uriPath = "?registrantId=" + encodeQueryValue(userId);
            }
            else {
                // With both UserId and Email missing, encodeQueryValue returns null and the query
                // becomes ?email=null.
                uriPath = "?email=" + encodeQueryValue(email);
            }

            // The webinar key fills the %s placeholder before the query part is appended.
            _resourceURI = new URI(apiBaseUri + String.format("/api/webinars/%s/registrants", webinarKey) + uriPath);
        }
        catch (URISyntaxException e) {
            Log.error("Unable to create URI for resource WebinarInfoResource", e);
        }
    }

    private static String encodeQueryValue(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
