/*
 * Process-wide holder of service base URLs. Each field starts from its built-in default, the first
 * getInstance call replaces any field that has a non-empty value stored in SecurePrefs, and
 * setters can change them later. buildUrlForPod derives a pod-specific legacy host.
 */
package unnamed;

public class UrlConfig {
	/**
	 * Each pod carries the one-character code that buildUrlForPod inserts into the legacy host.
	 */
	public enum Pod {
		P1("1"), P2("2"), P3("3"), P4("4");

		private String code;

		Pod(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}
	}

	// singleton pattern
	private static UrlConfig instance;

	private UrlConfig() {
	}

	/**
	 * Prefs are read only on the first call. Later calls return the same instance, so pref changes
	 * made afterwards are not seen unless a setter is used.
	 */
	public static synchronized UrlConfig getInstance() {
		if (instance == null) {
			// create the instance
			instance = new UrlConfig();

			// check the stored preferences to see if there are any urls stored
			// away.
			String authUrl = SecurePrefs.getDefaultGlobalAuth();
			// A null or empty stored value keeps the field's default.
			if (authUrl != null && !authUrl.equals("")) {
				instance.authUrl = authUrl;
			}

			String legacyUrl = SecurePrefs.getDefaultBroker();
			if (legacyUrl != null && !legacyUrl.equals("")) {
				instance.legacyUrl = legacyUrl;
			}

			String meetingUrl = SecurePrefs.getDefaultGlobalMeetingServiceKey();
			if (meetingUrl != null && !meetingUrl.equals("")) {
				instance.meetingServiceUrl = meetingUrl;
			}

			String webinarUrl = SecurePrefs.getDefaultGlobalWebinarServiceKey();
			if (webinarUrl != null && !webinarUrl.equals("")) {
				instance.webinarServiceUrl = webinarUrl;
			}
			
			String videoUrl = SecurePrefs.getDefaultVideoServiceKey();
			if (videoUrl != null && !videoUrl.equals("")) {
				instance.videoServiceUrl = videoUrl;
			}
			
			String mobileUrl = SecurePrefs.getDefaultMobileServiceKey();
			if (mobileUrl != null && !mobileUrl.equals("")) {
				instance.mobileServiceUrl = mobileUrl;
			}
			
			Log2.debug("Using global auth url:          " + instance.authUrl);
			Log2.debug("Using legacy url:          " + instance.legacyUrl);
			Log2.debug("Using meeting service url: " + instance.meetingServiceUrl);
			Log2.debug("Using webinar service url: " + instance.webinarServiceUrl);
			Log2.debug("Using video service url: " + instance.videoServiceUrl);
			Log2.debug("Using mobile service url: " + instance.mobileServiceUrl);

		}
		return instance;
	}

	/**
	 * These initializers run inside the private constructor, before getInstance copies stored
	 * prefs over them, so stored values take precedence.
	 */
	private String authUrl = "https://auth.provider.example";
	private String legacyUrl = "https://www.meetings.example";
	private String meetingServiceUrl = "https://global.meetings.example";
	private String webinarServiceUrl = "https://global.webinars.example";
	private String mobileServiceUrl = "https://devices.provider.example";
	private String videoServiceUrl = "https://global.meetings.example";

	
	private String overrideUrl = "";
	

	public String buildUrlForPod(Pod pod) {
		String[] parts = legacyUrl.split("\\.");
		String urlBegin = parts[0];
		return urlBegin + pod.getCode()
				+ legacyUrl.substring(urlBegin.length(), legacyUrl.length());
	}
	
	
	
	public void setAuthUrl(String authUrl) {
		this.authUrl = authUrl;
	}
	
	public String getLegacyUrl() {
		return this.legacyUrl;
	}

	public void setLegacyUrl(String legacyUrl) {
		this.legacyUrl = legacyUrl;
	}

	public String getAuthUrl() {
		return authUrl;
	}

	public void setMeetingServiceUrl(String meetingServiceUrl) {
		this.meetingServiceUrl = meetingServiceUrl;
	}

	public String getMeetingServiceUrl() {
		return this.meetingServiceUrl;
	}

	public void setWebinarServiceUrl(String webinarServiceUrl) {
		this.webinarServiceUrl = webinarServiceUrl;
	}

	public String getWebinarServiceUrl() {
		return this.webinarServiceUrl;
	}

	public void setMobileServiceUrl(String mobileServiceUrl) {
		this.mobileServiceUrl = mobileServiceUrl;
	}

	public String getMobileServiceUrl() {
		return this.mobileServiceUrl;
	}

	public void setVideoServiceUrl(String videoServiceUrl) {
		this.videoServiceUrl = videoServiceUrl;
	}

	public String getVideoServiceUrl() {
		return videoServiceUrl;
	
	}

	/**
	 * These return only the built-in defaults, not stored or set values.
	 */
	public String defaultLegacyUrl() {
		return "https://www.meetings.example";
	}

	public String defaultMeetingUrl() {
		return "https://global.meetings.example";
	}
	
	public String defaultWebinarUrl() {
		return "https://global.webinars.example";
	}

	public String defaultAuthUrl() {
		return "https://auth.provider.example";
	}
	

}
