/*
 * Prepares a GET request for a webinar's audioConnection resource at
 * /api/webinars/{WebinarKey}/audioConnection.
 */
package unnamed;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

public class WebinarAudioConnectionResource extends BaseRestRequest {

    public enum WebinarAudioConnectionParam {
        WebinarKey
    }

    public WebinarAudioConnectionResource() {
        super();
        this.method = HttpMethod.GET;
        this.uri = null;
    }

    @Override
    public void buildUri(String baseUrl, Map<String, String> params) {
        // The key is inserted unencoded, so a missing entry puts the text null in the path. A URI
        // syntax failure is only logged.
        String webinarKey = params.get(WebinarAudioConnectionParam.WebinarKey.name());
        try {
            this.uri = new URI(baseUrl + String.format("/api/webinars/%s/audioConnection",
                    webinarKey));
        } catch (URISyntaxException e) {
            Log2.error("Unable to create URI for resource RegisterMachineIdResource", e);
        }
    }
}
