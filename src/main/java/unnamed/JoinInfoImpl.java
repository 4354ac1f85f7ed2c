/*
 * Holds the details used to join a meeting or webinar: ids and keys, attendee fields, the service
 * config and a list of error statuses. Setting a different non-empty meeting id or webinar key
 * while one is already held calls reset first, so fields from the earlier session are cleared.
 * isEmpty and isRegistrationFlow are derived from these fields.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

final class JoinInfoImpl implements MeetingStatus {

	private boolean active;

	private String meetingId;
	private String organizerKey;
	private String attendeeKey;
	private String email;
	private String firstName;
	private String lastName;
	private String phone;
	private String company;
	private String registrationKey;
	private String webinarKey;

	private ServiceType session;

	/**
	 * -1 means no status has been set; reset restores it.
	 */
	private int statusCode = -1;
	private boolean registrationRequired = false;
	private boolean autoRegister = false;
	private boolean readOnly = false;

	private List<Status> errors = new ArrayList<Status>();

	public JoinInfoImpl() {
	}

	@Override
	public void addError(Status error) {
		errors.add(error);
	}

	@Override
	public void setSession(ServiceType session) {
		this.session = session;

		// session must be non-null. Its auto-register flag replaces the current one.
		autoRegister = this.session.isAutoRegister();
	}

	@Override
	public void setMeetingId(String meetingId) {
		// With "123" held, setMeetingId("456") resets everything, including the webinar key, and
		// then stores "456". Setting "123" again, null or "" skips the reset.
		if (meetingId != null && !meetingId.equals("") && this.meetingId != null
				&& !this.meetingId.equals("") && !this.meetingId.equals(meetingId))
			reset();
		this.meetingId = meetingId;
	}

	@Override
	public void addErrors(List<Status> errors) {
		if (this.errors != null) {
			// Appends the given statuses; a null argument makes addAll throw.
			this.errors.addAll(errors);
		} else {
			this.errors = new LinkedList<Status>();
			this.errors.addAll(errors);
		}
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Strings become "" rather than null, errors are cleared, and a fresh G2W1 config replaces the
	 * session. active and readOnly keep their values.
	 */
	public synchronized void reset() {
		if (errors != null)
			errors.clear();

		statusCode = -1;
		meetingId = "";
		organizerKey = "";
		attendeeKey = "";
		email = "";
		firstName = "";
		lastName = "";
		phone = "";
		registrationRequired = false;
		autoRegister = false;
		registrationKey = "";
		company ="";
		webinarKey="";
		session=ColServiceConfigFactory.createConfig(ProductInfo.WebinarProductType.G2W1);
	}

	@Override
	public void setOrganizerKey(String organizerKey) {
		this.organizerKey = organizerKey;
	}

	@Override
	public void setAutoRegister(boolean autoRegister) {
		this.autoRegister = autoRegister;
		// Requires the session to be a ColServiceConfig; otherwise the cast throws.
		if (session != null)
			((ColServiceConfig) session).setWebinar(autoRegister);
	}

	@Override
	public void setAttendeeKey(String attendeeKey) {
		this.attendeeKey = attendeeKey;
	}

	@Override
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	@Override
	public synchronized boolean isEmpty() {
		// True only when both the meeting id and the webinar key are null or empty, as right after
		// reset.
		return (meetingId == null || meetingId.equals("")) && (webinarKey == null || webinarKey.equals(""));
	}

	@Override
	public String getMeetingId() {
		return meetingId;
	}

	@Override
	public void setEmail(String email) {
		this.email = email;
	}

	@Override
	public String getOrganizerKey() {
		return organizerKey;
	}

	@Override
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	@Override
	public String getAttendeeKey() {
		return attendeeKey;
	}

	@Override
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	@Override
	public String getEmail() {
		return email;
	}

	@Override
	public void setPhone(String phone) {
		this.phone = phone;
	}

	@Override
	public String getFirstName() {
		return firstName;
	}

	@Override
	public void setCompany(String company) {
		this.company = company;
	}

	@Override
	public String getLastName() {
		return lastName;
	}

	@Override
	public void setWebinarKey(String webinarKey) {
		if (webinarKey != null && !webinarKey.equals("") && this.webinarKey != null
				&& !this.webinarKey.equals("") && !this.webinarKey.equals(webinarKey))
			reset();
		this.webinarKey = webinarKey;
	}

	@Override
	public String getPhone() {
		return phone;
	}

	@Override
	public boolean isRegistrationFlow() {
		// True when auto-register is on or an organizer key is set; reset turns both off.
		return autoRegister || (organizerKey != null && !organizerKey.equals(""));
	}

	@Override
	public String getCompany() {
		return company;
	}

	@Override
	public String getWebinarKey() {
		return webinarKey;
	}

	@Override
	public ServiceType getSession() {
		return session;
	}

	@Override
	public boolean hasErrors() {
		return errors != null && errors.size() > 0;
	}

	@Override
	public List<Status> getErrors() {
		// Returns the live list, so changes made by callers affect this object.
		return errors == null ? Collections.<Status> emptyList() : errors;
	}

	@Override
	public void clearErrors() {
		if (errors != null)
			errors.clear();
	}
}
