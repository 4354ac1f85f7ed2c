/*
 * Declares accessors for an attendee's name, email, id and status, plus setters with no getters
 * for a registrant key and a join URL.
 */
package unnamed;

public interface Attendee {
	String getFirstName();

	void setFirstName(String firstName);

	String getLastName();

	void setLastName(String lastName);

	String getEmail();

	void setEmail(String email);

	String getAttendeeId();

	void setAttendeeId(String attendeeId);

	String getStatus();

	void setStatus(String status);

	void setRegistrantKey(String registrantKey);

	void setJoinUrl(String joinUrlWebinar);
}
