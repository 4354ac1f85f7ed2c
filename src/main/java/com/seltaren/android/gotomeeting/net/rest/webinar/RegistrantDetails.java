/*
 * Mutable holder for one webinar registrant's details, read and written through the Attendee
 * interface and its own extra accessors. Each getter returns its field exactly as stored, and each
 * setter overwrites it without checks. A field stays null until its setter runs.
 */
package com.seltaren.android.gotomeeting.net.rest.webinar;

import java.util.Date;

import unnamed.Attendee;

public class RegistrantDetails implements Attendee {
    private String _attendeeId;
    private String _email;
    private String _firstName;
    private String _joinUrl;
    private String _lastName;
    private String _registrantKey;
    /**
     * Stored and returned as the same Date object with no copy, so changing that Date through
     * either reference changes this registrant's date.
     */
    private Date _registrationDate;
    private String _status;


    @Override
    public String getAttendeeId() {
        return _attendeeId;
    }

    @Override
    public String getEmail() {
        return _email;
    }

    @Override
    public String getFirstName() {
        return _firstName;
    }

    public String getJoinUrl() {
        return _joinUrl;
    }

    @Override
    public String getLastName() {
        return _lastName;
    }

    public String getRegistrantKey() {
        return _registrantKey;
    }

    public Date getRegistrationDate() {
        return _registrationDate;
    }

    @Override
    public String getStatus() {
        return _status;
    }

    @Override
    public void setAttendeeId(String attendeeId) {
        this._attendeeId = attendeeId;
    }

    @Override
    public void setEmail(String email) {
        this._email = email;
    }

    @Override
    public void setFirstName(String firstName) {
        this._firstName = firstName;
    }

    @Override
    public void setJoinUrl(String joinUrl) {
        this._joinUrl = joinUrl;
    }

    @Override
    public void setLastName(String lastName) {
        this._lastName = lastName;
    }

    @Override
    public void setRegistrantKey(String registrantKey) {
        this._registrantKey = registrantKey;
    }

    public void setRegistrationDate(Date registrationDate) {
        this._registrationDate = registrationDate;
    }

    @Override
    public void setStatus(String status) {
        this._status = status;
    }
}
