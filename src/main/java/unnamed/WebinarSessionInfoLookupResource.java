/*
 * Prepares a GET request for a webinar's session info, passing the SourceIpAddress parameter as
 * the sourceAddress query value.
 */
package unnamed;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

public class WebinarSessionInfoLookupResource extends BaseRestRequest {

    public enum WebinarSessionInfoLookupParam {
        WebinarKey,
        SourceIpAddress
    }

    public WebinarSessionInfoLookupResource() {
        super();
        this.method = HttpMethod.GET;
        this.uri = null;
    }

    @Override
    public void buildUri(String baseUrl, Map<String, String> params) {
        String webinarKey = params.get(WebinarSessionInfoLookupParam.WebinarKey.name());
        String sourceIp = params.get(WebinarSessionInfoLookupParam.SourceIpAddress.name());

        try {
            // Both values are inserted without encoding, so a missing one appears as the text
            // null. A URI syntax failure is only logged, leaving uri null when no earlier build
            // succeeded.
            this.uri = new URI(baseUrl + String.format("/api/webinars/%s/sessionInfo?sourceAddress=%s",
                    webinarKey, sourceIp));
        } catch (URISyntaxException e) {
            Log2.error("Unable to create URI for resource EmailRegisteredResource", e);
        }
    }
}
