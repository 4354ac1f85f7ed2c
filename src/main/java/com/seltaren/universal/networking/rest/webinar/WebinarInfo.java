/*
 * Holds the details of a webinar behind the IMeetingInfo interface so code written for meetings
 * can read them. Most members are plain fields, with two exceptions: the meeting ID is stored as
 * the webinar ID string and converted on each get or set, and the delegation token is never
 * stored. WebinarInfoHelper fills an instance from the service JSON.
 */
package com.seltaren.universal.networking.rest.webinar;

import com.seltaren.universal.helpers.join.IJoinMeetingFlowSession;
import com.seltaren.universal.networking.rest.IMeetingInfo;

import java.util.Date;
import java.util.LinkedList;

public class WebinarInfo implements IMeetingInfo {

    private Long _activeSessionKey = null;

    private Integer _build;

    private Boolean _buildCompatible;

    /**
     * Starts as false, as do _impromptu and _passwordRequired, so those getters return false
     * rather than null before they are set; the other object fields start as null.
     */
    private Boolean _inSession = false;

    private String _description;
    private Date _endTime;
    private String _error;
    private IJoinMeetingFlowSession.JoinError _joinErrorEnum;
    private String _missingParams;
    private Long _organizerKey;

    private String _organizerName;

    private Boolean _impromptu = false;
    private Boolean _recurring;
    private String _registrationUrl;
    private Date _startTime;
    private Integer _status;
    private String _subject;

    /**
     * Backs both getWebinarID and the numeric getMeetingId and setMeetingId pair.
     */
    private String _webinarID;

    private String _webinarKey;
    /**
     * WebinarInfoHelper stores this list sorted in WebinarTime order, and the setter keeps the
     * reference it is given.
     */
    private LinkedList<WebinarTime> _webinarTimes;
    private Boolean _passwordRequired = false;

    @Override
    public Integer getBuild() {
        return _build;
    }

    @Override
    public String getDelegationToken() {
        // Always null, because setDelegationToken discards its argument.
        return null;
    }

    public String getDescription() {
        return _description;
    }

    @Override
    public Date getEndTime() {
        return _endTime;
    }

    @Override
    public String getError() {
        return _error;
    }

    @Override
    public IJoinMeetingFlowSession.JoinError getJoinError() {
        return _joinErrorEnum;
    }

    @Override
    public Long getMeetingId() {
        // Parses the stored string on each call, so a null or non-numeric webinar ID such as "abc"
        // throws NumberFormatException.
        return Long.parseLong(_webinarID);
    }

    @Override
    public String getMissingParamsList() {
        return _missingParams;
    }

    @Override
    public Long getOrganizerKey() {
        return _organizerKey;
    }

    @Override
    public String getOrganizerName() {
        return _organizerName;
    }

    @Override
    public String getRegistrationURL() {
        return _registrationUrl;
    }

    @Override
    public Date getStartTime() {
        return _startTime;
    }

    @Override
    public Integer getStatus() {
        return _status;
    }

    @Override
    public String getSubject() {
        return _subject;
    }

    public String getWebinarID() {
        return _webinarID;
    }

    public String getWebinarKey() {
        return _webinarKey;
    }

    public LinkedList<WebinarTime> getWebinarTimes() {
        return _webinarTimes;
    }

    @Override
    public Boolean isBuildCompatible() {
        return _buildCompatible;
    }

    @Override
    public Boolean isImPromptu() {
        return _impromptu;
    }

    @Override
    public Boolean isInSession() {
        return _inSession;
    }

    @Override
    public Boolean isPasswordRequired() {
        return _passwordRequired;
    }

    @Override
    public boolean isRecurring() {
        return _recurring;
    }

    @Override
    public void setBuild(Integer val) {
        _build = val;
    }

    @Override
    public void setBuildCompatible(Boolean val) {
        _buildCompatible = val;
    }

    @Override
    public void setDelegationToken(String delegationToken) {
    }

    public void setDescription(String value) {
        _description = value;
    }

    @Override
    public void setEndTime(Date val) {
        _endTime = val;
    }

    @Override
    public void setError(String val) {
        _error = val;
    }

    @Override
    public void setImPromptu(Boolean val) {
        _impromptu = val;
    }

    @Override
    public void setInSession(Boolean val) {
        _inSession = val;
    }

    @Override
    public void setJoinError(IJoinMeetingFlowSession.JoinError val) {
        _joinErrorEnum = val;
    }

    @Override
    public void setMeetingId(Long val) {
        // String.valueOf turns 1234 into "1234" and a null Long into the text "null", which
        // getMeetingId cannot parse back.
        _webinarID = String.valueOf(val);
    }

    @Override
    public void setMissingParamsList(String val) {
        _missingParams = val;
    }

    @Override
    public void setOrganizerKey(Long val) {
        _organizerKey = val;
    }

    @Override
    public void setOrganizerName(String val) {
        _organizerName = val;
    }

    @Override
    public void setPasswordRequired(boolean hasPassword) {
        // The primitive argument is boxed into the Boolean field, so this setter never stores
        // null.
        _passwordRequired = hasPassword;
    }

    @Override
    public void setRecurring(boolean val) {
        _recurring = val;
    }

    @Override
    public void setRegistrationURL(String val) {
        _registrationUrl = val;
    }

    @Override
    public void setStartTime(Date val) {
        _startTime = val;
    }

    @Override
    public void setStatus(Integer val) {
        _status = val;
    }

    @Override
    public void setSubject(String val) {
        _subject = val;
    }

    public void setWebinarID(String val) {
        // Stores the string as given, without checking that getMeetingId can parse it.
        _webinarID = val;
    }

    public void setWebinarKey(String val) {
        _webinarKey = val;
    }

    public void setWebinarTimes(LinkedList<WebinarTime> val) {
        _webinarTimes = val;
    }
}
