package com.seltaren.universal.networking.rest.webinar;

import com.seltaren.universal.networking.rest.IRegistrantDetails;

import java.util.Date;

/**
 * Plain holder for one webinar registrant. RegistrantDetailsDataAdapter fills every field except
 * the registration date, so that date stays null for objects it builds.
 */
public class RegistrantDetails implements IRegistrantDetails {
    private String	_attendeeId;
    private String  _email;
    private String	_firstName;
    private String  _joinUrl;
    private String  _lastName;
    private String	_registrantKey;
    private Date _registrationDate;
    private String  _status;

    /**
     * Get the _attendeeId
     * @return the _attendeeId
     */
    public String getAttendeeId() {
        return _attendeeId;
    }

    /**
     * Get the _email
     * @return the _email
     */
    public String getEmail() {
        return _email;
    }

    /**
     * Get the _firstName
     * @return the _firstName
     */
    public String getFirstName() {
        return _firstName;
    }

    /**
     * Get the _joinUrl
     * @return the _joinUrl
     */
    public String getJoinUrl() {
        // Kept as the raw string from the response. Nothing here checks that it is a well-formed
        // URL.
        return _joinUrl;
    }

    /**
     * Get the _lastName
     * @return the _lastName
     */
    public String getLastName() {
        return _lastName;
    }

    /**
     * Get the _registrantKey
     * @return the _registrantKey
     */
    public String getRegistrantKey() {
        return _registrantKey;
    }

    /**
     * Get the _registrationDate
     * @return the _registrationDate
     */
    public Date getRegistrationDate() {
        // Returns the stored Date itself, so a caller changing it also changes this object.
        return _registrationDate;
    }

    /**
     * Get the _status
     * @return the _status
     */
    public String getStatus() {
        return _status;
    }

    /**
     * Set the _attendeeId
     * @param attendeeId the _attendeeId to set
     */
    public void setAttendeeId(String attendeeId) {
        this._attendeeId = attendeeId;
    }

    /**
     * Set the _email
     * @param email the _email to set
     */
    public void setEmail(String email) {
        this._email = email;
    }

    /**
     * Set the _firstName
     * @param firstName the _firstName to set
     */
    public void setFirstName(String firstName) {
        this._firstName = firstName;
    }

    /**
     * Set the _joinUrl
     * @param joinUrl the _joinUrl to set
     */
    public void setJoinUrl(String joinUrl) {
        this._joinUrl = joinUrl;
    }

    /**
     * Set the _lastName
     * @param lastName the _lastName to set
     */
    public void setLastName(String lastName) {
        this._lastName = lastName;
    }

    /**
     * Set the _registrantKey
     * @param registrantKey the _registrantKey to set
     */
    public void setRegistrantKey(String registrantKey) {
        this._registrantKey = registrantKey;
    }

    /**
     * Set the _registrationDate
     * @param registrationDate the _registrationDate to set
     */
    public void setRegistrationDate(Date registrationDate) {
        // Stores the given Date without copying it.
        this._registrationDate = registrationDate;
    }

    /**
     * Set the _status
     * @param status the _status to set
     */
    public void setStatus(String status) {
        this._status = status;
    }
}
