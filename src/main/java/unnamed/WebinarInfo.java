/*
 * Holds one webinar's data behind the SessionRecord interface, mapping each interface accessor
 * onto a webinar field. Getter and setter pairs do not always touch the same field. setName stores
 * registrationUrl, which getOwner returns, while getName returns joinUrl, which setDescription
 * fills. setLocked also copies its value into the shared ConferenceStatusStore.
 */
package unnamed;

import java.util.Date;

public class WebinarInfo implements SessionRecord {
	
	private String webinarKey;
	private String webinarId;
	private String subject;
	private String description;
	private Long organizerKey;
	private String registrationUrl;
	private String organizerName;
	private Boolean pending;
	private Integer capacity;
	private Date startTime;
	private Date endTime;
	private Boolean enabled;
	private String joinUrl;
	private String accessCode;
	private Integer status;
	private Boolean syncEnabled;
	private Status state;	
	/**
	 * These three start as false, so isEnabled, isLocked and isRecording return false before any
	 * setter runs. The other Boolean fields start as null.
	 */
	private Boolean inSession = false;
	private Boolean impromptu = false;
	private Boolean passwordProtected = false;

	@Override
	public Long getTimestamp() {
		// Parses webinarId as a long, so it throws NumberFormatException while the id is null or
		// not numeric. setTimestamp writes the same field back as decimal text.
		return Long.parseLong(this.webinarId);
	}

	@Override
	public void setType(Status type) {
		this.state = type;
	}

	@Override
	public void setAuthToken(AuthTokenInfo authTokenInfo) {
		// nothing happens here
		
	}

	@Override
	public void setEnabled(Boolean enabled) {
		this.inSession = enabled;
		
	}

	@Override
	public void setCount(Integer count) {
		this.status = count;
		
	}

	@Override
	public void setTimestamp(Long timeStamp) {
		this.webinarId = String.valueOf(timeStamp);
		
	}

	@Override
	public void setName(String name) {
		this.registrationUrl = name;
		
	}

	@Override
	public void setStartDate(Date date) {
		this.startTime = date;
		
	}

	@Override
	public void setActive(boolean active) {
		this.pending = active;
		
	}

	@Override
	public String getTitle() {
		return this.subject;
	}

	@Override
	public void setHidden(Boolean hidden) {
		this.impromptu = hidden;
		
	}

	@Override
	public void setEndDate(Date date) {
		this.endTime = date;
		
	}

	@Override
	public void setRetries(Integer retries) {
		this.capacity = retries;
		
	}

	@Override
	public void setDuration(Long duration) {
		this.organizerKey = duration;
		
	}

	@Override
	public void setTitle(String title) {
		this.accessCode = title;	
		
	}

	@Override
	public void setRecording(boolean recording) {
		this.passwordProtected = recording;
		
	}

	@Override
	public Date getStartDate() {
		return this.startTime;
	}

	@Override
	public void setLocked(Boolean locked) {
		this.syncEnabled = locked;
		// Besides setting the field, this writes the value into the ConferenceStatusStore
		// singleton, so calling it changes state shared beyond this object.
		ConferenceStatusStore.getInstance().setSyncEnabled(syncEnabled);
		
	}

	@Override
	public void setDescription(String organizerName) {
		this.joinUrl = organizerName;
		
	}

	@Override
	public String getDescription() {
		return this.organizerName;
	}

	@Override
	public void setPublic(Boolean privacy) {
		this.enabled = privacy;
		
	}

	@Override
	public void setUrl(String url) {
		this.subject = url;
	}

	@Override
	public Boolean isEnabled() {
		return this.inSession;
	}

	@Override
	public void setOwner(String organizerName) {
		this.organizerName = organizerName;
		
	}

	@Override
	public Boolean isLocked() {
		// Returns impromptu, the field that setHidden writes. isHidden instead returns
		// syncEnabled, which setLocked writes.
		return this.impromptu;
	}

	public void setWebinarKey(String webinarKey) {
		this.webinarKey = webinarKey;
		
	}

	@Override
	public Boolean isHidden() {
		return this.syncEnabled;
	}

	public void setDescription2(String description) {
		this.description = description;
		
	}
	
	public String getWebinarKey() {
		return this.webinarKey;
	}

	public void setWebinarId(String webinarId) {
		this.webinarId = webinarId;
		
	}

	@Override
	public boolean isActive() {
		// Unboxes pending, so setActive must run before this, or a NullPointerException is thrown.
		return this.pending;
	}

	@Override
	public Integer getCount() {
		return this.capacity;
	}

	@Override
	public Boolean isPublic() {
		return this.enabled;
	}

	@Override
	public Integer getRetries() {
		return this.status;
	}

	@Override
	public String getOwner() {
		return this.registrationUrl;
	}

	@Override
	public String getUrl() {
		return this.accessCode;
	}

	@Override
	public String getName() {
		return this.joinUrl;
	}

	@Override
	public Status getType() {
		return this.state;
	}

	@Override
	public Boolean isRecording() {
		return this.passwordProtected;
	}

	@Override
	public AuthTokenInfo getAuthToken()
	{
		// setAuthToken discards its argument, so this always returns null.
		return null;
	}

	public Date getEndTime() {
		return this.endTime;
	}

	public String getWebinarId() {
		return this.webinarId;
	}

}
