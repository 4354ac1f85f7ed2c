/*
 * Builds a POST request that creates an impromptu meeting. prepare turns the CPV, VPV and SUBJECT
 * entries of the parameter map into a JSON body, and addresses the meetings collection under the
 * given scheme.
 */
package unnamed;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.json.JSONObject;

import unnamed.HttpRequest.HttpMethod;

public class CreateImpromptuMeetingResource extends BaseRestRequest {
    public enum ImpromptuParam {
        CPV,
        SUBJECT,
        VPV
    }

    public CreateImpromptuMeetingResource() {
        super();
        method = HttpMethod.POST;
    }

    @Override
    public void prepare(String scheme, Map<String, String> params) {
        try {
            // Map keys are the enum constant names, so the map must hold "CPV" and "VPV" as
            // decimal strings; parsing happens before the body is built.
            int cpv = new Integer(params.get(ImpromptuParam.CPV.name()));
            int vpv = new Integer(params.get(ImpromptuParam.VPV.name()));

            // JSONObject.quote escapes the subject, and String.valueOf turns a missing subject
            // into the text "null". Both versions go out as JSON strings, e.g. cpv 3 is written as
            // "3".
            body = "{\"meetingType\":\"impromptu\",\"subject\":" + JSONObject.quote(String.valueOf(params.get(ImpromptuParam.SUBJECT.name()))) + ",\"screenSharing\":{\"commProtocolVersion\":\"" + cpv
                + "\"},\"video\":{\"protocolVersion\":\"" + vpv
                + "\"}}";
            uri = new URI(scheme + "/meeting/rest/2/" + "meetings/");
        }
        catch (URISyntaxException ex) {
            Log2.error("Unable to create URI for resource AttendeeInfoResource", ex);
        }
    }
}
