package com.seltaren.universal.services;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.universal.networking.COLServicesURL;

/**
 * Handles urls for joining a meeting.
 * 
 */
public class URLService implements IURLService {
    // %1$s is the G2W event key or the G2M confkey
    // %2$s is the webinar service URL
    private static final String WEBINAR_REGISTER_URL_FORMAT = "%2$s/register/%1$s";
    private static IURLService _instance = null;

    /**
     * Private constructor; use {@link #getURLService()}.
     * 
     */
    private URLService() {
    }

    /**
     * Lazily creates the single instance on the first call. Later calls return that same object.
     */
    public static IURLService getURLService() {
        if (_instance == null) {
            _instance = new URLService();
        }
        return _instance;
    }

    /** {@inheritDoc} */
    public String getMeetingServiceUrl() {
        String GetMeetingURL = COLServicesURL.getInstance().getLegacyBrokerURL();

        // Only PostMeeting, PreMeeting and Hallway keep the legacy broker URL. Every other
        // application state switches to the global meeting URL.
        boolean useGlobalUrls = G2MApplication.getApplicationState() != G2MApplication.EnumApplicationState.PostMeeting
                && G2MApplication.getApplicationState() != G2MApplication.EnumApplicationState.PreMeeting
                && G2MApplication.getApplicationState() != G2MApplication.EnumApplicationState.Hallway;
        if (useGlobalUrls) {
            // Use the global meeting URL
            GetMeetingURL = COLServicesURL.getInstance().getGlobalMeetingURL();
        }
        return GetMeetingURL;
    }

    public String getWebinarResgistrationURL(String sEventId) {
        // The event id is the first argument and the service URL the second, matching %1$s and
        // %2$s. A base of "base" and an id of "123" give "base/register/123".
        return String.format(WEBINAR_REGISTER_URL_FORMAT, sEventId, this.getWebinarServiceUrl());
    }


    /**
     * Constructs a Webinar Service URL.
     * 
     * @return String containing entire event service url
     */
    @Override
    public String getWebinarServiceUrl() {
        COLServicesURL.getInstance().getLegacyBrokerURL();

        // Always use the global webinar URL
        return COLServicesURL.getInstance().getGlobalWebinarURL();
    }
}
