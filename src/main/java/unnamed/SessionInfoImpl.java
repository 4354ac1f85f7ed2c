/*
 * Stores session info behind the ConferenceInfo interface, where most accessor names differ from
 * the fields they use. Each value must therefore be read back through the matching accessor noted
 * below, not by name. Setters only assign, except setVersion, which parses its text into port.
 */
package unnamed;

import java.util.List;

public class SessionInfoImpl implements ConferenceInfo {

    private String sessionId;
    private Long sessionNumericId;
    private String sessionSecret;
    private String attendeeToken;
    private String organizerToken;
    private String serverIp;
    private String joinUrl;
    private List<StripeMember> stripeMembers;
    private AuthTokenInfo delegationToken;
    private byte[] sessionKey;
    /**
     * userId and userName are public, so other code can also set them directly, bypassing setEmail
     * and setTimezone.
     */
    public String userId;
    public String userName;
    private Integer timeout;
    private Integer maxSize;
    private Integer retries;
    private Integer commProtocolVersion;
    private Integer nativeEpVersion;
    private Boolean moderator;
    private Boolean audioOnly;
    private Integer port;

    public SessionInfoImpl() {
    }

    /**
     * Returns the text stored by setName.
     */
    @Override
    public String getSessionKey() {
        return this.sessionId;
    }

    @Override
    public void setAuthToken(AuthTokenInfo authTokenInfo) {
        this.delegationToken = authTokenInfo;
    }

    @Override
    public void setAutoStart(Boolean autoStart) {
        this.moderator = autoStart;
    }

    /**
     * Stored in nativeEpVersion and read back through getLimit.
     */
    @Override
    public void setPort(Integer port) {
        this.nativeEpVersion = port;
    }

    @Override
    public void setMeetingId(Long meetingId) {
        this.sessionNumericId = meetingId;
    }

    @Override
    public void setName(String name) {
        this.sessionId = name;
    }

    @Override
    public void setParticipants(List<StripeMember> participants) {
        this.stripeMembers = participants;
    }

    @Override
    public void setCertificate(byte[] certificate) {
        this.sessionKey = certificate;
    }

    /**
     * Returns the number stored by setMeetingId.
     */
    @Override
    public Long getStartTime() {
        return this.sessionNumericId;
    }

    @Override
    public void setRecording(Boolean aBoolean) {
        this.audioOnly = aBoolean;
    }

    @Override
    public void setMaxSize(Integer maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public void setHost(String host) {
        this.sessionSecret = host;
    }

    @Override
    public String getPassword() {
        // Returns what setHost stored.
        return this.sessionSecret;
    }

    @Override
    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    @Override
    public void setLocale(String locale) {
        this.attendeeToken = locale;
    }

    /**
     * Returns the token stored by setLocale; likewise, getTitle returns what setPath stored.
     */
    @Override
    public String getEndpoint() {
        return attendeeToken;
    }

    @Override
    public void setRetries(Integer retries) {
        this.retries = retries;
    }

    @Override
    public void setPath(String path) {
        this.organizerToken = path;
    }

    @Override
    public String getTitle() {
        return this.organizerToken;
    }

    @Override
    public void setQuality(Integer quality) {
        this.commProtocolVersion = quality;
    }

    @Override
    public void setDescription(String description) {
        this.serverIp = description;
    }

    @Override
    public Integer getLimit() {
        return this.nativeEpVersion;
    }

    /**
     * Integer.parseInt throws NumberFormatException on null or non-numeric text; for example,
     * "8200" is stored as 8200.
     */
    @Override
    public void setVersion(String version) {
        this.port = Integer.parseInt(version);
    }

    @Override
    public List<StripeMember> getParticipants() {
        return stripeMembers;
    }

    @Override
    public void setTimezone(String timezone) {
        this.userName = timezone;
    }

    @Override
    public AuthTokenInfo getAuthToken() {
        return delegationToken;
    }

    @Override
    public void setEmail(String email) {
        this.userId = email;
    }

    /**
     * Returns the address stored by setDescription, not the value given to setEmail, which
     * getTimezone returns.
     */
    @Override
    public String getEmail() {
        return this.serverIp;
    }

    @Override
    public void setOrganizer(String organizer) {
        this.joinUrl = organizer;
    }

    /**
     * Unboxes port, so calling it before setVersion throws NullPointerException.
     */
    @Override
    public int getFlags() {
        return this.port;
    }

    /**
     * getTimeoutValue returns what setMaxSize stored, and getMaxSizeValue returns what setTimeout
     * stored.
     */
    @Override
    public Integer getTimeoutValue() {
        return this.maxSize;
    }

    @Override
    public Integer getMaxSizeValue() {
        return this.timeout;
    }

    @Override
    public Integer getRetryCount() {
        return this.retries;
    }

    @Override
    public byte[] getCertificate() {
        return this.sessionKey;
    }

    /**
     * Returns the text given to setTimezone, such as the empty string the factory writes.
     */
    @Override
    public String getVersion() {
        return this.userName;
    }

    @Override
    public String getTimezone() {
        return this.userId;
    }

    /**
     * Returns the value stored by setQuality.
     */
    @Override
    public Integer getPriority() {
        return this.commProtocolVersion;
    }
}
