/*
 * Holds the meeting record the parser fills in, one field per setter with plain getters. Field
 * names do not always match the accessors: setTitle and getTitle use subject, and setLocked also
 * forwards the value to the shared ConferenceStatusStore singleton. Boolean fields other than
 * locked and enabled start null.
 */
package unnamed;

import java.util.Date;

import unnamed.MeetingStatus.Status;

public class MeetingInfoImpl implements SessionRecord{
    private Long timestamp;
    private String subject;
    /**
     * locked and enabled start false, so isLocked and isEnabled return false before any setter
     * runs.
     */
    private Boolean locked = false;
    private Boolean hidden;
    private String description;
    private Date startDate;
    private Date endDate;
    private Boolean active;
    private Boolean recording;
    private Integer retries;
    private Long duration;
    private Integer count;
    private String name;
    private String owner;
    private Boolean enabled = false;
	private AuthTokenInfo authToken;
	private Boolean publicAccess;
	/**
	 * Webinar error status chosen by the parser's error mapping; null when nothing matched.
	 */
	private MeetingStatus.Status type;
	private String url;

	@Override
	public Long getTimestamp() {
		return timestamp;
	}

	@Override
	public void setType(Status type) {
		this.type = type;
	}

	@Override
	public void setAuthToken(AuthTokenInfo token) {
		this.authToken = token;
	}

	@Override
	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public void setCount(Integer count) {
		this.count = count;
	}

	@Override
	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void setStartDate(Date date) {
		this.startDate = date;
	}

	@Override
	public void setActive(boolean isActive) {
		this.active = isActive;
	}

	@Override
	public String getTitle() {
		return subject;
	}

	@Override
	public void setHidden(Boolean isHidden) {
		this.hidden = isHidden;
	}

	@Override
	public void setEndDate(Date date) {
		this.endDate = date;
	}

	@Override
	public void setRetries(Integer retries) {
		this.retries = retries;
	}

	@Override
	public void setDuration(Long end) {
		this.duration = end;
	}

	/**
	 * Stores into subject, the field getTitle returns; the parser puts the server's Error text
	 * here.
	 */
	@Override
	public void setTitle(String name) {
		this.subject = name;
	}

	@Override
	public void setRecording(boolean isRecording) {
		this.recording = isRecording;
	}

	@Override
	public Date getStartDate() {
		return startDate;
	}

	@Override
	public void setLocked(Boolean isLocked) {
		this.locked = isLocked;
		// Every call also updates the shared ConferenceStatusStore with the same value.
		ConferenceStatusStore.getInstance().setLocked(locked);
	}

	@Override
	public void setDescription(String str) {
		this.description = str;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setPublic(Boolean isPublic) {
		this.publicAccess = isPublic;
	}

	/**
	 * The parser stores the meeting subject here, not an address.
	 */
	@Override
	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public Boolean isEnabled() {
		return enabled;
	}

	/**
	 * The parser passes the organizer name here.
	 */
	@Override
	public void setOwner(String subject2) {
		this.owner = subject2;
	}

	@Override
	public Boolean isLocked() {
		return locked;
	}

	@Override
	public Boolean isHidden() {
		return hidden;
	}

	/**
	 * Unboxes active, so setActive must run first or a NullPointerException is thrown.
	 */
	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public Integer getCount() {
		return count;
	}

	@Override
	public Boolean isPublic() {
		return publicAccess;
	}

	@Override
	public Integer getRetries() {
		return retries;
	}

	@Override
	public String getOwner() {
		return owner;
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public MeetingStatus.Status getType() {
		return type;
	}

	@Override
	public Boolean isRecording() {
		return recording;
	}

	@Override
	public AuthTokenInfo getAuthToken() {
		return authToken;
	}

}
