/*
 * Declares the fields of a meeting-info response as getters and setters. These cover status and
 * error, meeting and organizer identity, start and end times, delegation token, build
 * compatibility, session state, join error and registration URL.
 */
package com.seltaren.universal.networking.rest;

import com.seltaren.universal.helpers.join.IJoinMeetingFlowSession;

import java.util.Date;

public interface IMeetingInfo
{
    /*
     * MeetingInfo Response
     */
    Integer getStatus();

    Long getMeetingId();

    String getSubject();

    String getError();

    Long getOrganizerKey();

    String getOrganizerName();

    Date getStartTime();

    Date getEndTime();

    String getDelegationToken();

    /**
     * Returns a boxed Boolean, while setPasswordRequired takes a primitive boolean, so a value set
     * through the setter is never null.
     */
    Boolean isPasswordRequired();

    boolean isRecurring();

    Integer getBuild();

    Boolean isBuildCompatible();

    Boolean isInSession();

    /**
     * Uses the join error type defined in IJoinMeetingFlowSession, tying this response to the join
     * flow.
     */
    IJoinMeetingFlowSession.JoinError getJoinError();

    Boolean isImPromptu();

    String getRegistrationURL();
    
    void setMeetingId( Long meetingId );

    void setSubject( String subject );

    void setError( String error );

    void setOrganizerKey( Long organizerKey );

    void setOrganizerName( String organizerName );

    void setStartTime( Date startTime );

    void setEndTime( Date endTime );

    void setDelegationToken( String delegationToken );

    void setPasswordRequired( boolean isPasswordRequired );

    void setRecurring( boolean isRecurring );

    void setBuild( Integer build );

    void setBuildCompatible( Boolean isBuildCompatible );

    void setInSession( Boolean inSession );

    void setJoinError( IJoinMeetingFlowSession.JoinError joinError );

    void setImPromptu( Boolean imPromptu );

    void setStatus( Integer status );

    void setRegistrationURL( String registrationURL );

    /**
     * Missing parameters are carried as one String rather than a list.
     */
    String getMissingParamsList();

    void setMissingParamsList( String missingParamsList );
}
