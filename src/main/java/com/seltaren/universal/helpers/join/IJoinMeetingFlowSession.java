package com.seltaren.universal.helpers.join;

import com.seltaren.universal.services.ICOLService;

import java.util.List;

/**
 * Holds the data for one join attempt: user identity, meeting id or webinar key, and the errors
 * collected. The implementation wipes all of it on invalidate, and also when the meeting id or
 * webinar key changes to a different non-empty value.
 */
public interface IJoinMeetingFlowSession
{
	/**
	 * Errors collected while joining. The list keeps insertion order and may hold duplicates.
	 */
	public enum JoinError
	{
		WebinarMissingEmail, WebinarMissingFirstName, WebinarMissingLastName, WebinarMissingUserId, WebinarMissingMachineId, WebinarNotRegistered, 
		WebinarDuplicateAttendee, WebinarNotSupported, WebinarCouldNotRegister, WebinarRegistrantRegistrationDenied,
		WebinarRegistrantRegistrationAwaitingApproval, WebinarExpired
	}

	/**
	 * Add a Join Error to the list of errors
	 * 
	 * @param error to add
	 */
	public void addJoinError(JoinError error);

	/**
	 * Add a list of Join Errors to the list of errors
	 * 
	 * @param error to add
	 */
	public void addJoinErrors(List<JoinError> error);

	/**
	 * Empties the error list, so hasErrors returns false afterwards.
	 */
	public void clearErrors();

	public ICOLService getColService();

	/**
	 * @return the email id of the user provided while joining
	 */
	public String getEmail();

    /**
     * @return the first name of the user provided while joining
     */
	public String getFirstName();

	/**
	 * @return the error that occurred during joining
	 */
	public List<JoinError> getJoinErrors();

	/**
	 * @return the join status of the user
	 */
	public int getJoinStatus();

	/**
	 * @return the join url of the user provided to join session
	 */
	public String getJoinUrl();

	/**
	 * @return the last name of the user provided while joining
	 */
	public String getLastName();

	/**
	 * @return the device specific id
	 */
	public String getMachineId();

	/**
	 * @return the meeting id of the session provided while joining a session
	 */
	public String getMeetingId();

	/**
	 * @return the phone info
	 */
	public String getPhoneInfo();

	/**
	 * @return the source ip of the user provided while joining
	 */
	public String getSourceIp();

	/**
	 * @return the userId provided while joining a session
	 */
	public String getUserId();

	public String getWebinarKey();

	/**
	 * True when at least one JoinError was added since the last clearErrors or invalidate.
	 */
	public boolean hasErrors();

	/**
	 * Clears the session data
	 */
	public void invalidate();

	public boolean isImpromptu();

	/**
	 * @return whether neither a meeting id nor a webinar key is set
	 */
	public boolean isInvalid();

	public boolean isMyMeeting();

	/**
	 * In the implementation this is also true whenever a non-empty user id is set.
	 */
	public boolean isWebinar();

	/**
	 * Also copies the webinar flag from the given service. The service must not be null.
	 */
	public void setColService(ICOLService colService);

	public void setEmail(String email);

	public void setFirstName(String firstName);

	public void setImpromptu(boolean isImpromptu);

	public void setIsMyMeeting(boolean isMyMeeting);

	/**
	 * @param joinUrl
	 *            the join url of user provided while joining
	 */
	public void setJoinUrl(String joinUrl);

	public void setLastName(String lastname);

	public void setMachineId(String machineId);

	/**
	 * set the meeting id
	 */
	public void setMeetingId(String meetingId);

	public void setPhoneInfo(String phoneInfo);

	/**
	 * set the source ip user provided while joining a session
	 */
	public void setSourceIp(String sourceIp);

	public void setUserId(String userId);

	public void setWebinar(boolean isWebinar);

	/**
	 * Setting a different non-empty key while one is already set invalidates the whole session
	 * first.
	 */
	public void setWebinarKey(String webinarKey);
}
