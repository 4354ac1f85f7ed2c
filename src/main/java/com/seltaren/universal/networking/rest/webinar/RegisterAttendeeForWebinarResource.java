/*
 * Prepares a POST that registers an attendee for a webinar: constructFrom puts the first name,
 * last name and email into a JSON body and builds the registrants path from the webinar key.
 */
package com.seltaren.universal.networking.rest.webinar;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.networking.rest.RestResource;
import com.seltaren.universal.networking.transport.HttpRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterAttendeeForWebinarResource extends RestResource {
    public enum Params {
        FirstName,
        LastName,
        Email,
        WebinarKey
    }

    public RegisterAttendeeForWebinarResource() {
        super();
        _httpMethod = HttpRequest.HttpMethod.POST;
        _resourceURI = null;
    }

    /* (non-Javadoc)
     * @see com.seltaren.universal.networking.rest.RestResource#constructFrom(java.lang.String, java.util.Map)
     */
    @Override
    public void constructFrom(String apiBaseUri, Map<String, String> resourceParams) {
        String webinarKey = resourceParams.get(Params.WebinarKey.name());
        JSONObject value = new JSONObject();

        try {
            value.put("firstName", resourceParams.get(Params.FirstName.name()));
            value.put("lastName", resourceParams.get(Params.LastName.name()));
            value.put("email", resourceParams.get(Params.Email.name()));
        }
        catch (JSONException e) {
            Log.error("Unable to create JSON objects", e);
        }

        // Assigned even when a put failed, so the body may hold fewer keys; a null name or email
        // is left out by org.json.
        _resourceBody = value.toString();

        try {
            String uriPath;
            // The key is inserted without encoding, so key 123 gives /api/webinars/123/registrants
            // and a null key gives the text null. A URI syntax error is only logged and leaves
            // _resourceURI null.
            uriPath = String.format("/api/webinars/%s/registrants", webinarKey);

            _resourceURI = new URI(apiBaseUri + uriPath);
        }
        catch (URISyntaxException e) {
            Log.error("Unable to create URI for resource RegisterMachineIdResource", e);
        }
    }
}
