/*
 * Holds the data of one video session: its identifier, the moderator and participant tokens and
 * the list of logon servers, where each setter stores the value it is given and each getter
 * returns it unchanged.
 */
package com.seltaren.universal.networking.rest.video;

import com.seltaren.universal.networking.rest.IVideoSession;

import java.util.List;

public class VideoSession implements IVideoSession {
    private String _moderatorToken;
    private String _participantToken;
    private String _vcsSessionId;
    /**
     * Keeps the list reference passed to setLogonServers, so later changes the caller makes to
     * that list show through getLogonServers.
     */
    private List<String> _logonServers;

    public List<String> getLogonServers() {
        return _logonServers;
    }

    public String getModeratorToken() {
        return _moderatorToken;
    }

    public String getParticipantToken()	{
        return _participantToken;
    }

    public String getVcsSessionId()	{
        return _vcsSessionId;
    }

    public void setLogonServers(final List<String> servers) {
        _logonServers = servers;
    }

    public void setModeratorToken(final String token)	{
        _moderatorToken = token;
    }

    public void setParticipantToken(final String token)	{
        _participantToken = token;
    }

    public void setVcsSessionId(final String vcssessid)	{
        _vcsSessionId = vcssessid;
    }

}
