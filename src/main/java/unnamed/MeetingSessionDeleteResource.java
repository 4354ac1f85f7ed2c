/*
 * Prepares a DELETE request for the session of one meeting, addressed as
 * /meeting/rest/meetings/{MeetingId}/session.
 */
package unnamed;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

public class MeetingSessionDeleteResource extends BaseRestRequest {

    public enum MeetingSessionDeleteParam {
        MeetingId
    }

    public MeetingSessionDeleteResource() {
        super();
        this.method = HttpMethod.DELETE;
    }

    @Override
    public void buildUri(String baseUrl, Map<String, String> params) {
        // The id is appended without encoding; a missing entry puts the text null into the path.
        String resourceId = params.get(MeetingSessionDeleteParam.MeetingId.name());

        try {
            this.uri = new URI(baseUrl + "/meeting/rest/meetings/" + resourceId + "/session");
        } catch (URISyntaxException e) {
            Log2.error("Unable to create URI for resource AttendeeInfoResource", e);
        }
    }
}
