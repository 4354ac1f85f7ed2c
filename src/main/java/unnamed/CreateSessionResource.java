/*
 * Builds a POST request that starts a session for an existing meeting, sending the screen-sharing
 * and video protocol versions as the JSON body to that meeting's session path.
 */
package unnamed;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import unnamed.HttpRequest.HttpMethod;

public class CreateSessionResource extends BaseRestRequest {
	public enum StartSessionParam {
        MeetingId,
        CPV,
        VPV        
    }
    public CreateSessionResource() {
        super();
        method = HttpMethod.POST;
    }

    @Override
    public void prepare(String scheme, Map<String, String> params) {
    	String meetingId = params.get(StartSessionParam.MeetingId.name());
        // CPV and VPV must be decimal strings under the enum constant names; they are parsed to
        // int and then written back into the body as JSON strings.
        int cpv = new Integer(params.get(StartSessionParam.CPV.name())).intValue();
        int vpv = new Integer(params.get(StartSessionParam.VPV.name())).intValue();
        body = "{\"screenSharing\":{\"commProtocolVersion\":\""+cpv+"\"}, \"video\":{\"protocolVersion\":\""+vpv+"\"}}";
        try {
            uri = new URI(scheme + "/meeting/rest/2/" + "meetings/" + meetingId + "/" + "session");
        }
        catch (URISyntaxException ex) {
            Log2.error("Unable to create URI for resource AttendeeInfoResource", ex);
        }
    }
}
