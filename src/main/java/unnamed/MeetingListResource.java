/*
 * Builds the GET address for the meeting list, paged by an offset, or for a single meeting when a
 * MeetingId entry is present.
 */
package unnamed;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

public class MeetingListResource extends BaseRestRequest {


    public enum MeetingListParam {
        Offset,
        MeetingId
    }

    public MeetingListResource() {
        super();
        this.method = HttpMethod.GET;
        this.uri = null;
    }

    @Override
    public void buildUri(String baseUrl, Map<String, String> params) {

        // A missing or empty offset becomes 0, giving /meeting/rest/meetings?offset=0.
        String offsetParam = params.get(MeetingListParam.Offset.name());
        if ((offsetParam == null) || offsetParam.equals("")) {
            offsetParam = "0";
        }
        String resourceUri = "/meeting/rest/meetings?offset=" + offsetParam;
        if (params != null) {
            // A MeetingId key replaces the whole path and drops the offset: MeetingId 123 gives
            // /meeting/rest/meetings/123.
            if (params.containsKey(MeetingListParam.MeetingId.name())) {
                resourceUri = "/meeting/rest/meetings/" + params.get(MeetingListParam.MeetingId.name());
            }
        }

        try {
            this.uri = new URI(baseUrl + resourceUri);
        } catch (URISyntaxException e) {
            Log2.error("Unable to create URI for resource Meetings", e);
        }
    }
}
