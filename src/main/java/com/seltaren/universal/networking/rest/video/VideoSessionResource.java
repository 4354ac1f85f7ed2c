/*
 * Builds the HTTP request that creates or deletes a video session from a map of string parameters
 * keyed by the Params names. constructFrom reads the Action entry: CREATE sets a POST to the
 * session path and fills the JSON body through setResourceBody, while DELETE sets a DELETE to the
 * reference path with no body. Until constructFrom succeeds the resource has a null URI.
 */
package com.seltaren.universal.networking.rest.video;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.networking.rest.AuthenticationRequired;
import com.seltaren.universal.networking.rest.RestResource;
import com.seltaren.universal.networking.transport.HttpRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@AuthenticationRequired
public class VideoSessionResource extends RestResource {

    public static final String ACTION_CREATE = "CREATE";
    public static final String ACTION_DELETE = "DELETE";

    public enum Params {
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

    public VideoSessionResource() {
        _resourceURI = null;
    }

    /**
     * ModeratorToken, ParticipantToken and MaxVideoSlots are always written, and a null token
     * leaves its key out because org.json drops null values. MaxVideoSlots must parse as an int,
     * otherwise NumberFormatException leaves this method since only JSONException is caught.
     * Optional entries are added only when non-null and non-empty; for example SessionId "4096"
     * becomes the JSON number 4096, while "" is skipped.
     */
    private void setResourceBody(Map<String, String> map) {
        JSONObject params = new JSONObject();

        try {
            params.put(Params.ModeratorToken.name(), map.get(Params.ModeratorToken.name()));
            params.put(Params.ParticipantToken.name(), map.get(Params.ParticipantToken.name()));
            params.put(Params.MaxVideoSlots.name(), Integer.parseInt(map.get(Params.MaxVideoSlots.name())));

            // pull out the optional params
            String protocolVersion = map.get(Params.VideoProtocolVersion.name());
            String sessionId = map.get(Params.SessionId.name());
            String vcbip = map.get(Params.VcbIp.name());
            String sessionType = map.get(Params.SessionType.name());
            String userId = map.get(Params.UserId.name());
            String referenceId = map.get(Params.ReferenceId.name());

            if ((null != protocolVersion) && ! protocolVersion.equals("")) {
                params.put(Params.VideoProtocolVersion.name(), Integer.parseInt(protocolVersion));
            }

            if ((null != sessionId) && ! sessionId.equals("")) {
                params.put(Params.SessionId.name(), Long.parseLong(sessionId));
            }

            if ((null != vcbip) && ! vcbip.equals("")) {
                params.put(Params.VcbIp.name(), vcbip);
            }

            if ((null != sessionType) && ! sessionType.equals("")) {
                params.put(Params.SessionType.name(), sessionType);
            }

            if ((null != userId) && ! userId.equals("")) {
                params.put(Params.UserId.name(), userId);
            }

            if ((null != referenceId) && ! referenceId.equals("")) {
                params.put(Params.ReferenceId.name(), referenceId);
            }
        }
        catch (JSONException e) {
            Log.error("Unable to create JSON objects", e);
        }

        // Runs even after a JSONException, so the body then holds whatever keys were put before
        // the failure.
        _resourceBody = params.toString();
    }

    @Override
    public void constructFrom(String apiBaseUri, Map<String, String> map) {
        // A missing Action entry makes action null, and the equals call below then throws
        // NullPointerException.
        String action = map.get(Params.Action.name());

        try {
            if (action.equals(ACTION_CREATE)) {
                _httpMethod = HttpRequest.HttpMethod.POST;
                _resourceURI = new URI(apiBaseUri + "/video-service/api/video/session");
                setResourceBody(map);
            }
            else if (action.equals(ACTION_DELETE)) {
                // The VideoSessionId entry goes into the path as is; for base B and ID 42 the URI
                // is B/video-service/api/video/session/reference/42.
                String referenceId = map.get(Params.VideoSessionId.name());
                _httpMethod = HttpRequest.HttpMethod.DELETE;
                _resourceURI = new URI(apiBaseUri + "/video-service/api/video/session/reference/" + referenceId);
            }
            else {
                throw new IllegalArgumentException("\"Action\" parameters must be present and must be one of \"" + ACTION_CREATE + "\"'" +
                                                   " or \"" + ACTION_DELETE + "\"");
            }
        }
        catch (URISyntaxException e) {
            Log.error("Unable to create URI for resource Meetings", e);
        }
    }

}
