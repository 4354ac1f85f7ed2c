/*
 * Ends and creates video sessions for a meeting through authenticated requests to the video URL,
 * turning each HTTP status into a result code for the caller's ResponseCallback. joinMeeting sends
 * a DELETE action for an existing session. joinMeetingWithOptions sends a CREATE action and
 * returns a parsed ProfileInfo. The singleton keeps no state between requests, so the two calls
 * can be made in any order. Code 1 means success, 0 an authentication refusal, 18 a video cluster
 * failure or timeout, and 2 any other failure.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

import unnamed.VideoRequest.MeetingVideoParam;

public class VideoService implements MeetingJoinListener {

    private static MeetingJoinListener instance = null;

    private VideoService (){}

    synchronized
    public static MeetingJoinListener getInstance() {
        if (instance == null) {
            instance = new VideoService();
        }
        return instance;
    }

    /**
     * Ends a session: the token is passed as the video session id with a DELETE action. Only 202
     * Accepted counts as success; 403 reports 0, and every other status, 405 and 500 included,
     * reports 2 with a log line.
     */
    @Override
    public void joinMeeting(String meetingId, AuthTokenInfo authToken, String token,
                            final ResponseCallback callback) {

        VideoRequest request = new VideoRequest();
        RestClient client = new RestClient();

        Map<String, String> params = new HashMap<String, String>();

        params.put(MeetingVideoParam.MeetingId.toString(), meetingId);
        params.put(MeetingVideoParam.Action.toString(), "DELETE");
        params.put(MeetingVideoParam.VideoSessionId.toString(), token);

        request.prepare(UrlConfig.getInstance().getVideoUrl(), params);
        // The result arrives asynchronously through the listener, and no payload is passed back on
        // any path.
        client.sendWithAuth(authToken, request, new ResponseListener() {

            @Override
            public void onResponse(HttpResponse httpResponse) {
                switch (httpResponse.statusCode) {
                    case HttpStatus.SC_ACCEPTED: {
                        Log2.debug("VideoService: video session ended.");
                        callback.onResult(1, null);
                        break;
                    }
                    case HttpStatus.SC_FORBIDDEN: {
                        Log2.error("VideoService: Could not authenticate moderator. Could not end video session.");
                        callback.onResult(0, null);
                        break;
                    }
                    case HttpStatus.SC_METHOD_NOT_ALLOWED: {
                        Log2.error("VideoService: Request not formatted correctly. Could not end video session.");
                        callback.onResult(2, null);
                        break;
                    }
                    case HttpStatus.SC_INTERNAL_SERVER_ERROR: {
                        Log2.error("VideoService: Could not complete request. Could not end video session.");
                        callback.onResult(2, null);
                        break;
                    }
                    default: {
                        Log2.error("VideoService: Unexpected http response code [" + httpResponse.statusCode +
                                "]. Could not end video session.");
                        callback.onResult(2, null);
                        break;
                    }
                }
            }
        });
    }

    @Override
    public void joinMeetingWithOptions(String meetingId,
                                       AuthTokenInfo authToken,
                                       String moderatorToken,
                                       String participantToken,
                                       int maxVideoSlots,
                                       String vcbIp,
                                       Map<String, String> options,
                                       final ResponseCallback callback) {
        // Any token that is not already a UserAuthToken is wrapped, so this request always goes
        // out with a user token.
        if (!(authToken instanceof UserAuthToken)) {
            authToken = new UserAuthToken(authToken);
        }

        VideoRequest request = new VideoRequest();
        RestClient client = new RestClient();

        Map<String, String> params = new HashMap<String, String>();

        params.put(MeetingVideoParam.MeetingId.toString(), meetingId);
        params.put(MeetingVideoParam.Action.toString(), "CREATE");
        params.put(MeetingVideoParam.ModeratorToken.toString(), moderatorToken);
        params.put(MeetingVideoParam.ParticipantToken.toString(), participantToken);
        params.put(MeetingVideoParam.MaxVideoSlots.toString(), Integer.toString(maxVideoSlots));
        params.put(MeetingVideoParam.VcbIp.toString(), vcbIp);
        // Options are added last, so an option keyed by the same string as one of the fixed
        // parameters replaces it; for example an option under MeetingVideoParam.Action's name
        // would replace CREATE. options must not be null, since putAll would throw.
        params.putAll(options);

        request.prepare(UrlConfig.getInstance().getVideoUrl(), params);
        client.sendWithAuth(authToken, request, new ResponseListener() {

            @Override
            public void onResponse(HttpResponse httpResponse) {
                switch (httpResponse.statusCode) {
                    // Only 201 Created carries a session; the body is parsed into a ProfileInfo,
                    // and a body that fails to parse reports 2 instead of success.
                    case HttpStatus.SC_CREATED: {
                        try {
                            VideoResponseParser parser = new VideoResponseParser();
                            parser.parse(new JSONObject(httpResponse.body));
                            ProfileInfo videoProfile = parser.getSession();

                            Log2.debug("VideoService: video session started.");
                            callback.onResult(1, videoProfile);
                        } catch (Exception e) {
                            Log2.error("VideoService: Could not complete request to legacy JSON API", e);
                            callback.onResult(2, null);
                        }
                        break;
                    }
                    case HttpStatus.SC_FORBIDDEN: {
                        Log2.error("VideoService: Could not authenticate organizer.");
                        callback.onResult(0, null);
                        break;
                    }
                    case HttpStatus.SC_METHOD_NOT_ALLOWED: {
                        Log2.error("VideoService: Request not formatted correctly.");
                        callback.onResult(2, null);
                        break;
                    }
                    case HttpStatus.SC_INTERNAL_SERVER_ERROR: {
                        Log2.error("VideoService: Could not complete request.");
                        callback.onResult(2, null);
                        break;
                    }
                    // The two gateway errors, 502 and 504, both report 18, which keeps cluster
                    // failures apart from general errors.
                    case HttpStatus.SC_BAD_GATEWAY: {
                        Log2.error("VideoService: Request cannot be fulfilled due to failure on video clusters.");
                        callback.onResult(18, null);
                        break;
                    }
                    case HttpStatus.SC_GATEWAY_TIMEOUT: {
                        Log2.error("VideoService: The cluster did not respond back within given time (timeout).");
                        callback.onResult(18, null);
                        break;
                    }
                    // Unlisted statuses report 2 without a log line, unlike the default case in
                    // joinMeeting.
                    default: {
                        callback.onResult(2, null);
                        break;
                    }
                }
            }
        });
    }
}
