/*
 * Contract for the mutable join details of a meeting or webinar, plus the webinar error statuses
 * recorded against them. JoinInfoImpl implements it.
 */
package unnamed;

import java.util.List;

public interface MeetingStatus
{
	/**
	 * Error codes added through addError or addErrors and read back through hasErrors and
	 * getErrors.
	 */
	public enum Status
	{
		WebinarMissingEmail,
		WebinarMissingFirstName,
		WebinarMissingLastName,
		WebinarMissingUserId,
		WebinarMissingMachineId,
		WebinarNotRegistered,
		WebinarDuplicateAttendee,
		WebinarNotSupported,
		WebinarCouldNotRegister,
		WebinarRegistrantRegistrationDenied,
		WebinarRegistrantRegistrationAwaitingApproval,
		WebinarExpired
	};
	
	public boolean isRegistrationFlow();

	public boolean isEmpty();
	
	/**
	 * In JoinInfoImpl, reset does not change this flag.
	 */
	public void setActive(boolean b);

	public void reset();

	public boolean isActive();

	
	public void addError(Status error);

	public boolean hasErrors();

	public void clearErrors();

	public List<Status> getErrors();
	
	public void addErrors(List<Status> errors);

	/**
	 * In JoinInfoImpl, a different non-empty id replacing a non-empty one clears every other field
	 * first; setWebinarKey behaves the same way.
	 */
	public void setMeetingId(String meetingId);

	public String getMeetingId();

	public void setOrganizerKey(String organizerKey);

	public String getOrganizerKey();

	public void setAttendeeKey(String attendeeKey);

	public String getAttendeeKey();

	public void setEmail(String email);

	public String getEmail();

	public void setFirstName(String firstName);

	public String getFirstName();

	public void setLastName(String lastName);

	public String getLastName();

	public void setPhone(String phone);

	public String getPhone();

	public void setCompany(String company);

	public String getCompany();

	public void setWebinarKey(String webinarKey);

	public void setSession(ServiceType session);

	public ServiceType getSession();

	public void setReadOnly(boolean readOnly);

	public String getWebinarKey();

	public void setAutoRegister(boolean autoRegistration);
}
