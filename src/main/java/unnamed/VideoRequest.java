/*
 * Builds the request that creates or deletes a meeting's video session, choosing method, address
 * and body from the Action parameter. CREATE posts a JSON body assembled from the other
 * parameters. DELETE addresses one video session by id and sets no body here. Call buildUri before
 * using method or uri, since the constructor leaves method unset and uri null.
 */
package unnamed;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoRequest extends BaseRestRequest {

    public enum MeetingVideoParam {
        MeetingId,
        Action,
        VideoSessionId,
        VcbIp,
        ModeratorToken,
        ParticipantToken,
        MaxVideoSlots,
        VideoProtocolVersion,
        SessionId,
        SessionType,
        UserId,
        ReferenceId

    }

    public VideoRequest() {
        super();
        this.uri = null;
    }

    /**
     * ModeratorToken and ParticipantToken are always put, though org.json drops a key whose value
     * is null. MaxVideoSlots must parse as an integer: a missing or non-numeric value throws
     * NumberFormatException out of buildUri, since only JSONException is caught.
     */
    private void putRequestBody(Map<String, String> params)
    {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(MeetingVideoParam.ModeratorToken.name(), params.get(MeetingVideoParam.ModeratorToken.name()));
            jsonObject.put(MeetingVideoParam.ParticipantToken.name(), params.get(MeetingVideoParam.ParticipantToken.name()));
            jsonObject.put(MeetingVideoParam.MaxVideoSlots.name(), Integer.parseInt(params.get(MeetingVideoParam.MaxVideoSlots.name())));

            String videoProtocolVersion = params.get(MeetingVideoParam.VideoProtocolVersion.name());
            String sessionId = params.get(MeetingVideoParam.SessionId.name());
            String vcbIp = params.get(MeetingVideoParam.VcbIp.name());
            String sessionType = params.get(MeetingVideoParam.SessionType.name());
            String userId = params.get(MeetingVideoParam.UserId.name());
            String referenceId = params.get(MeetingVideoParam.ReferenceId.name());

            // The remaining keys are optional and added only when non-empty. VideoProtocolVersion
            // is sent as an int and SessionId as a long; for example, SessionId "42" becomes the
            // number 42.
            if ((videoProtocolVersion != null) && !videoProtocolVersion.equals("")) {
                jsonObject.put(MeetingVideoParam.VideoProtocolVersion.name(), Integer.parseInt(videoProtocolVersion));
            }
            if ((sessionId != null) && !sessionId.equals("")) {
                jsonObject.put(MeetingVideoParam.SessionId.name(), Long.parseLong(sessionId));
            }
            if ((vcbIp != null) && !vcbIp.equals("")) {
                jsonObject.put(MeetingVideoParam.VcbIp.name(), vcbIp);
            }
            if ((sessionType != null) && !sessionType.equals("")) {
                jsonObject.put(MeetingVideoParam.SessionType.name(), sessionType);
            }
            if ((userId != null) && !userId.equals("")) {
                jsonObject.put(MeetingVideoParam.UserId.name(), userId);
            }
            if ((referenceId != null) && !referenceId.equals("")) {
                jsonObject.put(MeetingVideoParam.ReferenceId.name(), referenceId);
            }

        } catch (JSONException e) {
            Log2.error("Unable to create JSON objects", e);
        }
        // Runs even after a JSONException, so body holds whatever keys were added before the
        // failure.
        this.body = jsonObject.toString();
    }

    @Override
    public void buildUri(String baseUrl, Map<String, String> params)
    {
        String meetingId = params.get(MeetingVideoParam.MeetingId.name());
        String action = params.get(MeetingVideoParam.Action.name());
        String resourceUri;

        try {
            // A null Action throws NullPointerException, and any value other than CREATE or DELETE
            // throws IllegalArgumentException; neither is caught here.
            if (action.equals("CREATE"))
            {
                // Method and uri are set before the body is built, so a failure while building the
                // body leaves them in place.
                this.method = HttpMethod.POST;
                resourceUri = "/meeting/rest/meetings/" + meetingId + "/video";
                this.uri = new URI(baseUrl + resourceUri);
                putRequestBody(params);
            }
            else if (action.equals("DELETE"))
            {
                String videoSessionId = params.get(MeetingVideoParam.VideoSessionId.name());
                this.method = HttpMethod.DELETE;
                // Example: MeetingId 7 and VideoSessionId 9 give /meeting/rest/meetings/7/video/9.
                resourceUri = "/meeting/rest/meetings/" + meetingId + "/video/" + videoSessionId;
                this.uri = new URI(baseUrl + resourceUri);
            }
            else
            {
                // This is serious. We need "Action" to be either CREATE or DELETE
                throw new IllegalArgumentException("\"Action\" parameters must be present and must be one of \"CREATE\"' or \"DELETE\"");
            }
        } catch (URISyntaxException e) {
            Log2.error("Unable to create URI for resource Meetings", e);
        }
    }
}
