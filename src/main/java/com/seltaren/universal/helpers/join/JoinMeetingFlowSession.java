/*
 * Holds what one join attempt needs: meeting id or webinar key, attendee names and email, device,
 * phone and IP details, and the COL service, plus the errors collected along the way. Setting a
 * different non-empty meeting id or webinar key over an existing one first wipes the session
 * through invalidate. Only invalidate and isInvalid synchronize; the other accessors do not.
 */
package com.seltaren.universal.helpers.join;

import com.seltaren.universal.networking.rest.service.ServiceResolverResource;
import com.seltaren.universal.services.COLService;
import com.seltaren.universal.services.COLServiceFactory;
import com.seltaren.universal.services.ICOLService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

final class JoinMeetingFlowSession implements IJoinMeetingFlowSession
{
	/**
	 * Status before any join and after invalidate; setJoinStatus is the only other writer.
	 */
	private static final int NOT_JOINED = -1;
	private ICOLService _colService;

	private String _email;

	private String _firstName;
	private boolean _isMyMeeting;

	/** The join url. */
	private String _joinUrl;

	private List<JoinError> _joinErrors = new ArrayList<JoinError>();

	private int _joinStatus = NOT_JOINED;
	private String _lastName;

	private String _machineId;

	private String _meetingId;

	private boolean _ignoreNewEPVersions = false;

	private String _phoneInfo;

	 

	private String _sourceIp;

	private String _userId;

	private boolean _isWebinar = false;

	private boolean _isImpromptu = false;

	private String _webinarKey;

	public JoinMeetingFlowSession()
	{
	}

	@Override
	public void addJoinError(JoinError error)
	{
		_joinErrors.add(error);
	}

	@Override
	public void addJoinErrors(List<JoinError> errors)
	{
		// The list starts non-null and invalidate only clears it, so the branch that rebuilds it
		// as a LinkedList serves as a fallback.
		if (_joinErrors != null)
			_joinErrors.addAll(errors);
		else
		{
			_joinErrors = new LinkedList<JoinError>();
			_joinErrors.addAll(errors);
		}
	}

	@Override
	public void clearErrors()
	{
		if (_joinErrors != null)
			_joinErrors.clear();
	}

	@Override
	public ICOLService getColService()
	{
		return _colService;
	}

	@Override
	public String getEmail()
	{
		return _email;
	}

	@Override
	public String getFirstName()
	{
		return _firstName;
	}

	@Override
	public List<JoinError> getJoinErrors()
	{
		// Returns the live list rather than a copy, so changes made by callers show up in
		// hasErrors.
		return _joinErrors == null ? Collections.<JoinError> emptyList() : _joinErrors;
	}

	@Override
	public int getJoinStatus()
	{
		return _joinStatus;
	}

	@Override
	public String getJoinUrl()
	{
		return _joinUrl;
	}

	@Override
	public String getLastName()
	{
		return _lastName;
	}

	@Override
	public String getMachineId()
	{
		return _machineId;
	}

	@Override
	public String getMeetingId()
	{
		return _meetingId;
	}

	@Override
	public String getPhoneInfo()
	{
		return _phoneInfo;
	}

	@Override
	public String getSourceIp()
	{
		return _sourceIp;
	}

	@Override
	public String getUserId()
	{
		return _userId;
	}

	@Override
	public String getWebinarKey()
	{
		return _webinarKey;
	}

 

	@Override
	public boolean hasErrors()
	{
		return _joinErrors != null && _joinErrors.size() > 0;
	}

	@Override
	synchronized public void invalidate()
	{

		if (_joinErrors != null)
			_joinErrors.clear();
		// Strings are reset to empty rather than null, which makes isInvalid return true.
		// _isImpromptu and _isMyMeeting keep their values.
		_joinStatus = NOT_JOINED;
		_meetingId = "";
		_userId = "";
		_machineId = "";
		_phoneInfo = "";
		_firstName = "";
		_lastName = "";
		_email = "";
		_ignoreNewEPVersions = false;
		_isWebinar = false;
		_joinUrl = "";
		_sourceIp = "";
		_webinarKey = "";
		// The COL service is replaced with the one the factory returns for G2W1, and _isWebinar is
		// not read from it as setColService would do.
		_colService = COLServiceFactory.getCOLService(ServiceResolverResource.ServiceId.G2W1);
	}

	@Override
	public boolean isImpromptu()
	{
		return _isImpromptu;
	}

	@Override
	synchronized public boolean isInvalid()
	{
		return (_meetingId == null || _meetingId.equals("")) && (_webinarKey == null || _webinarKey.equals(""));
	}

	@Override
	public boolean isMyMeeting()
	{
		return _isMyMeeting;
	}

	@Override
	public boolean isWebinar()
	{
		// A non-empty user id alone makes the session count as a webinar, even when the flag is
		// false.
		return _isWebinar || (_userId != null && !_userId.equals(""));
	}

	@Override
	public void setColService(ICOLService colService)
	{
		_colService = colService;
		// The webinar flag is taken from each newly set service, overriding any earlier setWebinar
		// call.
		_isWebinar = _colService.isWebinar();
	}

	@Override
	public void setEmail(String email)
	{
		_email = email;
	}

	@Override
	public void setFirstName(String firstName)
	{
		_firstName = firstName;
	}

	@Override
	public void setImpromptu(boolean isImpromptu)
	{
		_isImpromptu = isImpromptu;
	}

	@Override
	public void setIsMyMeeting(boolean isMyMeeting)
	{
		_isMyMeeting = isMyMeeting;
	}

	public void setJoinStatus(int joinStatus)
	{
		_joinStatus = joinStatus;
	}

	@Override
	public void setJoinUrl(String joinUrl)
	{
		_joinUrl = joinUrl;
	}

	@Override
	public void setLastName(String lastName)
	{
		_lastName = lastName;

	}

	@Override
	public void setMachineId(String machineId)
	{
		_machineId = machineId;
	}

	@Override
	public void setMeetingId(String meetingId)
	{
		// Example: with _meetingId "111", setMeetingId("222") calls invalidate, which clears
		// names, errors and webinar key, and then stores "222". Passing "111" again, "" or null
		// keeps the current data.
		if (meetingId != null && !meetingId.equals("") && _meetingId != null && !_meetingId.equals("") && !_meetingId.equals(meetingId))
		{
			invalidate();
		}
		_meetingId = meetingId;
	}

	@Override
	public void setPhoneInfo(String phoneInfo)
	{
		_phoneInfo = phoneInfo;
	}

	@Override
	public void setSourceIp(String sourceIp)
	{
		_sourceIp = sourceIp;
	}

	@Override
	public void setUserId(String userId)
	{
		_userId = userId;
	}

	@Override
	public void setWebinar(boolean isWebinar)
	{
		_isWebinar = isWebinar;
		// The flag is also pushed into the COL service when one is present, which requires that
		// service to be a COLService.
		if (_colService != null)
		{
			((COLService) _colService).setWebinar(isWebinar);
		}
	}

	@Override
	public void setWebinarKey(String webinarKey)
	{
		// Same rule as setMeetingId: replacing one non-empty key with a different one wipes the
		// session, including the meeting id.
		if (webinarKey != null && !webinarKey.equals("") && _webinarKey != null && !_webinarKey.equals("") && !_webinarKey.equals(webinarKey))
		{
			invalidate();
		}
		_webinarKey = webinarKey;
	}

}
