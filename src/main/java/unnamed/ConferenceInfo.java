/*
 * Describes a conference's identity, host and connection settings: endpoint, host, port, path,
 * certificate bytes, timeout, retries and size limits, plus the owning auth token and the
 * participant list.
 */
package unnamed;

import java.util.List;

public interface ConferenceInfo {
	void setEmail(String email);

	String getEmail();

	String getName();

	String getTitle();

	void setName(String name);

	void setTitle(String topic);

	/**
	 * Some properties are set-only here, such as recording, autoStart, quality and timezone. Some
	 * pairs differ in name, such as setTimeout and getTimeoutValue, and setRetries and
	 * getRetryCount.
	 */
	void setRecording(Boolean recording);

	AuthTokenInfo getAuthToken();

	void setAuthToken(AuthTokenInfo authToken);

	void setTimeout(Integer timeout);

	void setMaxSize(Integer maxSize);

	Integer getTimeoutValue();

	void setHost(String host);

	void setPort(Integer port);

	void setEndpoint(String endpoint);

	void setPath(String path);

	void setAutoStart(Boolean autoStart);

	void setCertificate(byte[] certificate);

	void setQuality(Integer quality);

	void setRetries(Integer retries);

	void setDescription(String description);

	void setParticipants(List<Participant> participants);

	String getEndpoint();

	String getPath();

	byte[] getCertificate();

	Integer getLimit();

	Integer getPriority();

	int getFlags();

	Integer getRetryCount();

	Long getMeetingId();

	void setMeetingId(Long meetingId);

	void setVersion(String version);

	String getVersion();

	void setTimezone(String timezone);

	Integer getMaxSize();

	String getHost();

	List<Participant> getParticipants();
}
