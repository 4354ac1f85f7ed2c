/*
 * Prepares a GET request that looks up a webinar registrant either by registrant id or by email.
 * The query part is built first, then used as a format pattern whose only argument is the webinar
 * key.
 */
package unnamed;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.io.UnsupportedEncodingException;
import java.util.Map;

public class WebinarRegistrantResource extends BaseRestRequest {

    public enum WebinarRegistrantParam {
        WebinarKey,
        Email,
        UserId
    }

    public WebinarRegistrantResource() {
        super();
        this.method = HttpMethod.GET;
        this.uri = null;
    }

    @Override
    public void buildUri(String baseUrl, Map<String, String> params) {
        String webinarKey = params.get(WebinarRegistrantParam.WebinarKey.name());
        String email = params.get(WebinarRegistrantParam.Email.name());
        String userId = params.get(WebinarRegistrantParam.UserId.name());
        String uriPath = null;

        if (userId != null) {
            // the registrant id takes precedence over the email
            uriPath = "/api/webinars/%s/registrants?registrantId=" + userId;
        } else {
            // The email is URL-encoded and every % is doubled so that String.format restores it:
            // a+b encodes to a%2Bb, becomes a%%2Bb, then formats back to a%2Bb. A null email is
            // sent as the word null.
            uriPath = "/api/webinars/%s/registrants?email="
                    + encodeQueryValue(String.valueOf(email)).replace("%", "%%");
        }

        try {
            // userId becomes part of the format pattern, so it may not contain '%'; the email's '%' is escaped.
            this.uri = new URI(baseUrl + String.format(uriPath, webinarKey));
        } catch (URISyntaxException e) {
            Log2.error("Unable to create URI for resource WebinarInfoResource", e);
        }
    }

    /**
     * UTF-8 is a charset every Java platform must support, so the exception branch is not expected
     * to run.
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
