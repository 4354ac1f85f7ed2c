/*
 * Holds the details of one meeting read from a REST response: identity, organizer, schedule, type
 * flags, session state, join error, build data and a delegation token. MeetingInfoHelper creates
 * it and fills it through the setters, and callers read it back through the IMeetingInfo getters.
 * Every field is an object type, so a value that was never set reads as null, except the
 * in-session flag, which starts out false.
 */
package com.seltaren.universal.networking.rest.meeting;

import com.seltaren.universal.helpers.join.IJoinMeetingFlowSession;
import com.seltaren.universal.networking.rest.IMeetingInfo;

import java.util.Date;

public class MeetingInfo implements IMeetingInfo
{
    private Long _meetingId;
    private Long _organizerKey;
    private String _organizerName;
    private Date _startTime;
    private Date _endTime;
    private String _subject;
    private Boolean _recurring;
    private Boolean _passwordRequired;
    private String _registrationUrl;
    private Boolean _imPromptu;
    /**
     * Starts false so isInSession returns a value even when no setter ran; MeetingInfoHelper
     * always sets it, from inSession or, when that key is absent, from whether screenSharing is
     * present.
     */
    private Boolean _inSession = false;
    /**
     * Session status constant from IG2MController; MeetingInfoHelper derives it from the
     * in-session flag rather than reading it from the JSON.
     */
    private Integer _status;
    private IJoinMeetingFlowSession.JoinError _joinErrorEnum;
    private String _error;
    private String _missingParams;
    private Integer _build;
    private Boolean _buildCompatible;
    private String _delegationToken;

    @Override
    public Integer getBuild()
    {
        return _build;
    }

    public String getDelegationToken()
    {
        return _delegationToken;
    }

    public Date getEndTime()
    {
        return _endTime;
    }

    public String getError()
    {
        return _error;
    }

    public IJoinMeetingFlowSession.JoinError getJoinError()
    {
        return _joinErrorEnum;
    }

    public Long getMeetingId()
    {
        return _meetingId;
    }

    public String getMissingParamsList()
    {
        return _missingParams;
    }

    public Long getOrganizerKey()
    {
        return _organizerKey;
    }

    public String getOrganizerName()
    {
        return _organizerName;
    }

    public String getRegistrationURL()
    {
        return _registrationUrl;
    }

    public Date getStartTime()
    {
        return _startTime;
    }

    public Integer getStatus()
    {
        return _status;
    }

    public String getSubject()
    {
        return _subject;
    }

    public Boolean isBuildCompatible()
    {
        return _buildCompatible;
    }

    public Boolean isImPromptu()
    {
        return _imPromptu;
    }

    public Boolean isInSession()
    {
        return _inSession;
    }

    public Boolean isPasswordRequired()
    {
        return _passwordRequired;
    }

    /**
     * Returns a primitive, so the Boolean field is unboxed here: setRecurring must have run first,
     * which MeetingInfoHelper ensures by defaulting it to false before it reads the meeting type.
     */
    public boolean isRecurring()
    {
        return _recurring;
    }

    @Override
    public void setBuild(Integer buildVersion)
    {
        _build = buildVersion;
    }

    @Override
    public void setBuildCompatible(Boolean buildCompatible)
    {
        _buildCompatible = buildCompatible;
    }

    public void setDelegationToken(String token)
    {
        _delegationToken = token;
    }

    public void setEndTime(Date endTime)
    {
        _endTime = endTime;
    }

    public void setError(String error)
    {
        _error = error;
    }

    public void setImPromptu(Boolean imPromptu)
    {
        _imPromptu = imPromptu;
    }

    public void setInSession(Boolean inSession)
    {
        _inSession = inSession;
    }

    @Override
    public void setJoinError(IJoinMeetingFlowSession.JoinError joinError)
    {
        _joinErrorEnum = joinError;
    }

    public void setMeetingId(Long meetingId)
    {
        _meetingId = meetingId;
    }

    @Override
    public void setMissingParamsList(String params)
    {
        _missingParams = params;
    }

    public void setOrganizerKey(Long organizerKey)
    {
        _organizerKey = organizerKey;
    }

    public void setOrganizerName(String organizerName)
    {
        _organizerName = organizerName;
    }

    /**
     * Takes a primitive but stores it in a Boolean, so isPasswordRequired returns null until this
     * is called.
     */
    public void setPasswordRequired(boolean passwordRequired)
    {
        _passwordRequired = passwordRequired;
    }

    public void setRecurring(boolean recurring)
    {
        _recurring = recurring;
    }

    public void setRegistrationURL(String registrationUrl)
    {
        _registrationUrl = registrationUrl;
    }

    public void setStartTime(Date startTime)
    {
        _startTime = startTime;
    }

    public void setStatus(Integer status)
    {
        _status = status;
    }

    public void setSubject(String subject)
    {
        _subject = subject;
    }
}
