/*
 * Builds a GET request for the meetings collection under the given scheme; the parameter map is
 * ignored and no body is set.
 */
package unnamed;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import unnamed.HttpRequest.HttpMethod;

public class MeetingsResource extends BaseRestRequest {
 
	public MeetingsResource() {
        super();
        method = HttpMethod.GET;
    }

    @Override
    public void prepare(String scheme, Map<String, String> params) {
    	
        try {
            // Unlike the single-meeting requests, this path has no trailing slash.
            uri = new URI(scheme + "/meeting/rest/2/" + "meetings");
        }
        catch (URISyntaxException ex) {
            Log2.error("Unable to create URI for resource Meetings", ex);
        }
    }
}
