/*
 * Describes a session entry: name, title, description, owner, join URL, start date, status type,
 * auth token, and flags such as recording, enabled, hidden, locked, public and active.
 */
package unnamed;

import java.util.Date;

public interface SessionRecord {
	String getName();

	SessionDateFormatter.Status getType();

	void setType(SessionDateFormatter.Status type);

	Boolean isRecording();

	void setRecording(boolean recording);

	String getOwner();

	void setOwner(String owner);

	AuthTokenInfo getAuthToken();

	void setAuthToken(AuthTokenInfo authToken);

	Boolean isEnabled();

	void setEnabled(Boolean enabled);

	Integer getCount();

	void setCount(Integer count);

	Long getTimestamp();

	void setTimestamp(Long timestamp);

	void setName(String name);

	boolean isActive();

	void setActive(boolean isActive);

	Date getStartDate();

	void setStartDate(Date startDate);

	void setUrl(String joinUrl);

	String getUrl();

	String getTitle();

	void setTitle(String title);

	void setDescription(String description);

	String getDescription();

	void setHidden(Boolean hidden);

	Boolean isHidden();

	public void setLocked(Boolean locked);

	Boolean isLocked();

	/**
	 * End date and duration can only be set here. The flag getters mix boxed returns, which can be
	 * null, with the primitive isActive.
	 */
	void setEndDate(Date endDate);

	void setPublic(Boolean isPublic);

	Boolean isPublic();

	void setRetries(Integer retryCount);

	Integer getRetries();
	
	public void setDuration(Long duration);
}
