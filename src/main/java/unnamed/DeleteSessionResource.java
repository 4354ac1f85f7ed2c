/*
 * Builds a DELETE request that ends the session of the meeting named by the MeetingId entry; only
 * the method and URI are set, with no body.
 */
package unnamed;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import unnamed.HttpRequest.HttpMethod;

public class DeleteSessionResource extends BaseRestRequest {
	public enum DeleteSessionParam {
        MeetingId        
    }
    public DeleteSessionResource() {
        super();
        method = HttpMethod.DELETE;
    }

    @Override
    public void prepare(String scheme, Map<String, String> params) {
    	String meetingId = params.get(DeleteSessionParam.MeetingId.name());
        try {
            // If the joined text is not a valid URI, the exception is only logged and uri keeps
            // whatever value it already had.
            uri = new URI(scheme + "/meeting/rest/2/" + "meetings/" + meetingId + "/session");
        }
        catch (URISyntaxException ex) {
            Log2.error("Unable to create URI for resource AttendeeInfoResource", ex);
        }
    }
}
