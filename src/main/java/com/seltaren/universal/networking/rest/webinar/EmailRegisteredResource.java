package com.seltaren.universal.networking.rest.webinar;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.networking.rest.RestResource;
import com.seltaren.universal.networking.transport.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HEAD request on a webinar's registrants, filtered by email. Only the response status is useful,
 * since HEAD returns no body.
 */
public class EmailRegisteredResource  extends RestResource {
    public enum Params {
        Email,
        WebinarKey
    }

    public EmailRegisteredResource() {
        super();
        _httpMethod = HttpRequest.HttpMethod.HEAD;
        _resourceURI = null;
    }

    /* (non-Javadoc)
     * @see com.seltaren.universal.networking.rest.RestResource#constructFrom(java.lang.String, java.util.Map)
     */
    @Override
    public void constructFrom(String apiBaseUri, Map<String, String> resourceParams) {
        String webinarKey = resourceParams.get(Params.WebinarKey.name());
        String email = resourceParams.get(Params.Email.name());

        try {
            String uriPath;
            // The webinar key is inserted as it is; the email is URL encoded. A character not allowed
            // in a URI is only logged and leaves _resourceURI null.
            uriPath = String.format("/api/webinars/%s/registrants?email=%s", webinarKey, URLEncoder.encode(email, "UTF-8"));

            _resourceURI = new URI(apiBaseUri + uriPath);
        }
        catch (URISyntaxException | UnsupportedEncodingException e) {
            Log.error("Unable to create URI for resource EmailRegisteredResource", e);
        }
    }
}
