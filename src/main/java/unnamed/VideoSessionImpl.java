/*
 * Holds a video session: its id, its logon server addresses and two tokens. setAuthToken and
 * getAuthToken hold the moderator token, while setSessionToken and getSessionToken hold the
 * participant token. setNames keeps the given list itself, not a copy.
 */
package unnamed;

import java.util.List;

public class VideoSessionImpl implements ProfileInfo {
    private String sessionId;
    private List<String> logonServers;
    private AuthTokenInfo moderatorToken;
    private AuthTokenInfo participantToken;

    @Override
    public List<String> getNames() { return logonServers; }

    @Override
    public void setAuthToken(AuthTokenInfo token) { moderatorToken = token; }

    @Override
    public void setName(String id) { sessionId = id; }

    @Override
    public void setNames(List<String> names) { logonServers = names; }

    @Override
    public String getName() { return sessionId; }

    @Override
    public void setSessionToken(AuthTokenInfo token) { participantToken = token;  }

    public VideoSessionImpl() {}

    @Override
    public AuthTokenInfo getAuthToken() { return moderatorToken; }

    @Override
    public AuthTokenInfo getSessionToken() { return participantToken; }
}
