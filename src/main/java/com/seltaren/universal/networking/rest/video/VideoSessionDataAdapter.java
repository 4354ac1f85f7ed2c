/*
 * Turns a JSON response into a VideoSession: setVideoSession reads the fields and keeps the
 * result, and getVideoSession hands it out afterwards. Two key spellings are accepted for the
 * session ID and for the server list, while both tokens are optional. Any failure while reading is
 * logged and rethrown as an IOException.
 */
package com.seltaren.universal.networking.rest.video;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.networking.rest.IVideoSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoSessionDataAdapter {
    /**
     * Null until setVideoSession first runs, and replaced by a fresh object at the start of every
     * call, so after a failed call it holds the partly filled object.
     */
    IVideoSession _videoSession;

    public IVideoSession getVideoSession() {
        return _videoSession;
    }

    public void setVideoSession(JSONObject jsonVideoSession) throws IOException {
        try {
            _videoSession = new VideoSession();

            // VCS Session Id
            if (jsonVideoSession.has("sessionId")) {
                // The lower-case key wins when both spellings are present; if neither is present
                // getString throws and the call ends in IOException.
                _videoSession.setVcsSessionId(jsonVideoSession.getString("sessionId"));
            } else {
                _videoSession.setVcsSessionId(jsonVideoSession.getString("VCSSessionId"));
            }

            // Logon Servers
            JSONArray logonServers;
            if (jsonVideoSession.has("logonServers")) {
                logonServers = jsonVideoSession.getJSONArray("logonServers");
            } else {
                logonServers = jsonVideoSession.getJSONArray("LogonServers");
            }

            int serversLength = logonServers.length();
            List<String> servers = new ArrayList<String>(serversLength);
            for (int i = 0; i < serversLength; i++) {
                servers.add(logonServers.getString(i));
            }

            _videoSession.setLogonServers(servers);

            // Moderator Token
            if (jsonVideoSession.has("moderatorToken")) {
                // Without the key the token stays null, and the same holds for the participant
                // token below.
                _videoSession.setModeratorToken(jsonVideoSession.getString("moderatorToken"));
            }

            // Participant Token
            if (jsonVideoSession.has("participantToken")) {
                _videoSession.setParticipantToken(jsonVideoSession.getString("participantToken"));
            }
        }
        catch (Exception e) {
            Log.error("Could not construct Video Session object", e);
            throw new IOException("Could not construct Domain objects");
        }
    }
}
