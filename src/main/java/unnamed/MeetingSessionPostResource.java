/*
 * Prepares a POST request for the session of one meeting at
 * /meeting/rest/meetings/{MeetingId}/session, the same address the DELETE request uses.
 */
package unnamed;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

public class MeetingSessionPostResource extends BaseRestRequest {

    public enum MeetingSessionPostParam {
        MeetingId
    }

    public MeetingSessionPostResource() {
        super();
        this.method = HttpMethod.POST;
    }

    @Override
    public void buildUri(String baseUrl, Map<String, String> params) {
        String resourceId = params.get(MeetingSessionPostParam.MeetingId.name());

        // If building the URI fails, the error is only logged and uri keeps its previous value.
        try {
            this.uri = new URI(baseUrl + "/meeting/rest/meetings/" + resourceId + "/session");
        } catch (URISyntaxException e) {
            Log2.error("Unable to create URI for resource AttendeeInfoResource", e);
        }
    }
}
