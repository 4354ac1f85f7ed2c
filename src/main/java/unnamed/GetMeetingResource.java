/*
 * Builds a GET request for one meeting's details, addressed by the MeetingId map entry under the
 * meetings collection of the given scheme; no body is set.
 */
package unnamed;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import unnamed.HttpRequest.HttpMethod;

public class GetMeetingResource extends BaseRestRequest {
    public enum MeetingIdParam {
        MeetingId
    }
    public GetMeetingResource() {
        super();
        method = HttpMethod.GET;
    }

    @Override
    public void prepare(String scheme, Map<String, String> params) {
        String meetingId = params.get(MeetingIdParam.MeetingId.name());
        try {
            // If the joined text is not a valid URI, the error is only logged and uri is not
            // assigned here.
            uri = new URI(scheme + "/meeting/rest/2/" + "meetings/" + meetingId);
        }
        catch (URISyntaxException exception) {
            Log2.error("Unable to create URI for resource AttendeeInfoResource", exception);
        }
    }
}
