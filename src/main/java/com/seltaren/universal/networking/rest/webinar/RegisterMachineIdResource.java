/*
 * Prepares a PUT that ties a machine ID to a webinar attendee, built only from path segments and
 * with no body.
 */
package com.seltaren.universal.networking.rest.webinar;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.networking.rest.RestResource;
import com.seltaren.universal.networking.transport.HttpRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

public class RegisterMachineIdResource extends RestResource {
    public enum Params {
        MachineId,
        WebinarKey,
        AttendeeId
    }

    public RegisterMachineIdResource() {
        super();
        _httpMethod = HttpRequest.HttpMethod.PUT;
        _resourceURI = null;
    }

    /* (non-Javadoc)
     * @see com.seltaren.universal.networking.rest.RestResource#constructFrom(java.lang.String, java.util.Map)
     */
    @Override
    public void constructFrom(String apiBaseUri, Map<String, String> resourceParams) {
        String webinarKey = resourceParams.get(Params.WebinarKey.name());
        String machineId = resourceParams.get(Params.MachineId.name());
        String attendeeId = resourceParams.get(Params.AttendeeId.name());

        try {
            String uriPath;
            // The path takes the webinar key, then the attendee ID, then the machine ID, none of
            // them encoded; W, A and M give /api/webinars/W/attendees/A/machines/M, and a missing
            // entry shows as null.
            uriPath = String.format("/api/webinars/%s/attendees/%s/machines/%s", webinarKey, attendeeId, machineId);

            _resourceURI = new URI(apiBaseUri + uriPath);
        }
        catch (URISyntaxException e) {
            // A malformed URI is only logged, and _resourceURI keeps its previous value, which is
            // null after construction.
            Log.error("Unable to create URI for resource RegisterMachineIdResource", e);
        }
    }
}
