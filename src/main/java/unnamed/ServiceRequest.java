/*
 * Prepares a GET request for the session info of one meeting, addressed as
 * /g2m/sessioninfo/{MeetingId}.
 */
package unnamed;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

public class ServiceRequest extends BaseRestRequest {

    public enum WebinarSessionInfoParam {
        MeetingId
    }

    public enum WebinarProductType {
        ISL1,
        G2W1,
        G2MP1,
        G2MP2,
        G2MP3,
        G2MP4
    }

    public ServiceRequest() {
        super();
        this.method = HttpMethod.GET;
        this.uri = null;
    }

    @Override
    public void buildUri(String baseUrl, Map<String, String> params) {
        // The id goes into the path unencoded through String.format, so a missing entry yields
        // /g2m/sessioninfo/null. A bad URI is only logged.
        String id = params.get(WebinarSessionInfoParam.MeetingId.name());
        try {
            this.uri = new URI(baseUrl + String.format("/g2m/sessioninfo/%s", id));
        } catch (URISyntaxException e) {
            Log2.error("Unable to create URI for resource WebinarInfoResource", e);
        }
    }
}
