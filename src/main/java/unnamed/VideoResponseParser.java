/*
 * Reads a video-session JSON object into a VideoSessionImpl, accepting either lower-camel or
 * capitalized key names for the session id and the logon servers. Optional moderator and
 * participant tokens are wrapped in new token objects. Failures are logged and rethrown as
 * IOException.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoResponseParser {

    ProfileInfo session = null;

    /**
     * Each token starts invalid with level 0; only the token text comes from the response.
     */
    private AuthTokenInfo createToken(String id) {
        AuthToken token = new AuthToken();

        token.setToken(id);
        token.setValid(false);
        token.setLevel(0);

        return token;
    }

    public ProfileInfo getSession() {
        return session;
    }

    public void parse(JSONObject json) throws IOException {
        try {
            session = new VideoSessionImpl();
            if (json.has("sessionId")) {
                session.setName(json.getString("sessionId"));
            }
            else {
                session.setName(json.getString("VCSSessionId"));
            }

            JSONArray servers;
            // One of logonServers or LogonServers must exist. Every element is read as a string
            // into a list sized to match.
            if (json.has("logonServers")) {
                servers = json.getJSONArray("logonServers");
            } else {
                servers = json.getJSONArray("LogonServers");
            }

            int len = servers.length();
            List<String> tempservers = new ArrayList<String>(len);
            for (int i = 0; i < len; ++i) {
                tempservers.add(servers.getString(i));
            }

            session.setNames(tempservers);

            // The moderator token becomes the auth token, and the participant token becomes the
            // session token.
            if (json.has("moderatorToken")) {
                session.setAuthToken(createToken(json.getString("moderatorToken")));
            }
            if (json.has("participantToken")) {
                session.setSessionToken(createToken(json.getString("participantToken")));
            }

        } catch (Exception e) {
            Log2.error("Could not construct Video Session object", e);
            throw new IOException("Could not construct Domain objects");
        }
    }

}
