/*
 * Declares the fields of a session-info response as getters and setters. These cover session key
 * and id, protocol and native versions, participant, presenter and role values, several tokens and
 * secrets, stripe members, and the server address. Implementations hold the values.
 */
package com.seltaren.universal.networking.rest;

import com.seltaren.universal.networking.rest.session.StripeMember;

import java.util.List;

public interface ISessionInfo
{
    /*
     * SessionInfo Response
     */
    Long getSessionKey();
    
    Integer getCommProtocolVersion();

    Integer getParticipantId();

    Integer getPresenterId();

    Integer getRole();

    String getAttendeeRoleToken();

    String getSessionSecret();

    String getOrganizerToken();

    Integer getNativeEPVersion();

    List<StripeMember> getStripeMembers();

    /**
     * The meeting id here is a String, whereas IMeetingInfo.getMeetingId returns a Long.
     */
    String getMeetingId();

    String getUserId();

    String getServerIP();

    /**
     * Returns a primitive int, while setServerPort takes a String, so an implementation must
     * convert the text to a number.
     */
    int getServerPort();

    String getAmid();

    String getSessionId();

    Boolean isLinkSecParam();
    
    Boolean isNativeEP();
    
    /**
     * This role token is raw bytes, separate from the String returned by getAttendeeRoleToken.
     */
    byte[] getRoleToken();
    
    String getDelegationToken();

    void setSessionKey( Long sessionKey);
    
    void setCommProtocolVersion( Integer commProtocolVersion );

    void setParticipantId( Integer participantId );

    void setPresenterId( Integer presenterId );

    void setRole( Integer role );

    void setAttendeeRoleToken( String attendeeRoleToken );

    void setSessionSecret( String sessionSecret );

    void setOrganizerToken( String organizerToken );

    void setNativeEPVersion( Integer nativeEPVersion );

    void setStripeMembers( List<StripeMember> stripeMembers );

    void setMeetingId( String meetingId );

    void setUserId( String userId );

    void setServerIP( String serverIP );

    void setServerPort( String serverPort );

    void setAmid( String amid );

    void setSessionId( String sessionId );

    void setLinkSecParam( Boolean linkSecParam );

    void setNativeEP( Boolean nativeEP );

    void setRoleToken( byte[] roleToken );

    void setDelegationToken( String delegationToken );
}
