/*
 * Declares a video session's id, logon server list, and participant and moderator tokens, each
 * with a getter and setter.
 */
package com.seltaren.universal.networking.rest;

import java.util.List;

public interface IVideoSession
{
    String getVcsSessionId();

    List<String> getLogonServers();
    
    String getParticipantToken();
    
    String getModeratorToken();
    
    void setVcsSessionId( String vcsSessionId );

    void setLogonServers( List<String> logonServers );
    
    void setParticipantToken( String token );
    
    void setModeratorToken( String token );
}
