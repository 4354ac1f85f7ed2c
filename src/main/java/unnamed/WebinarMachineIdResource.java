/*
 * Prepares a PUT request addressed to one machine of one attendee of a webinar.
 */
package unnamed;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

public class WebinarMachineIdResource extends BaseRestRequest {

    public enum WebinarMachineIdParam {
        MachineId,
        WebinarKey,
        AttendeeId
    }

    public WebinarMachineIdResource() {
        super();
        this.method = HttpMethod.PUT;
        this.uri = null;
    }

    @Override
    public void buildUri(String baseUrl, Map<String, String> params) {
        String webinarKey = params.get(WebinarMachineIdParam.WebinarKey.name());
        String machineId = params.get(WebinarMachineIdParam.MachineId.name());
        String attendeeId = params.get(WebinarMachineIdParam.AttendeeId.name());

        try {
            // Arguments follow path order, not enum order: WebinarKey W1, AttendeeId A2 and
            // MachineId M3 give /api/webinars/W1/attendees/A2/machines/M3. Values are not encoded,
            // and a missing one appears as null.
            this.uri = new URI(baseUrl + String.format("/api/webinars/%s/attendees/%s/machines/%s",
                    webinarKey, attendeeId, machineId));
        } catch (URISyntaxException e) {
            Log2.error("Unable to create URI for resource RegisterMachineIdResource", e);
        }
    }
}
