/*
 * Declares a registrant record as getters and setters: key, names, email, registration date, join
 * URL, status and attendee id.
 */
package com.seltaren.universal.networking.rest;

import java.util.Date;

public interface IRegistrantDetails
{
    String getRegistrantKey();
    
    String getFirstName();
    
    String getLastName();
    
    String getEmail();
    
    Date getRegistrationDate();

    String getJoinUrl();

    String getStatus();

    String getAttendeeId();
    
    void setRegistrantKey( String registrantKey );
    
    void setFirstName( String firstName );
    
    void setLastName( String lastName );
    
    void setEmail( String email );
    
    void setRegistrationDate( Date registrationDate );
    
    void setJoinUrl( String joinUrl );
    
    void setStatus( String status );
    
    void setAttendeeId( String attendeeId );

    /**
     * Status values exchanged as plain strings by getStatus and setStatus. As interface fields
     * they are implicitly public static final.
     */
    String STATUS_APPROVED = "APPROVED";

    String STATUS_WAITING = "WAITING";

    String STATUS_DENIED = "DENIED";
}
