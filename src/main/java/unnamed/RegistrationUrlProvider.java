/*
 * Picks the server address used for registration and, for a given token, builds its registration
 * link, choosing among the base, host and webinar addresses by meeting state and the legacy flag
 * of SessionStateModel.
 */
package unnamed;

import com.seltaren.android.gotomeeting.G2MApplication;

public class RegistrationUrlProvider implements TokenProvider
{
    private static TokenProvider instance;
    
    private RegistrationUrlProvider()
    {
        // hide the constructor
    }

    public static TokenProvider getInstance()
    {
        if (instance == null)
        {
            instance = new RegistrationUrlProvider();
        }
        return instance;
    }
    
    @Override
    public String getToken() {
        
        String baseUrl = UrlConfig.getInstance().getBaseUrl();
        // True for every state except the three before or after a meeting; only then, and only for
        // a non-legacy session, is the host URL returned.
        boolean inMeetingState = G2MApplication.MeetingState.getCurrent() != G2MApplication.MeetingState.PostMeeting
                && G2MApplication.MeetingState.getCurrent() != G2MApplication.MeetingState.PreMeeting
                && G2MApplication.MeetingState.getCurrent() != G2MApplication.MeetingState.Hallway;
        return inMeetingState && !SessionStateModel.getInstance().isLegacy() ?
               UrlConfig.getInstance().getHostUrl() :
               baseUrl;
    }
    
    @Override
    public String getTokenFor(String token)
    {
        // The argument indices put the default URL first: with default URL D and token abc the
        // result is D/register/abc.
        return String.format("%2$s/register/%1$s", token, getDefaultUrl());
    }
    
    public String getDefaultUrl()
    {
        String baseUrl = UrlConfig.getInstance().getBaseUrl();
        return SessionStateModel.getInstance().isLegacy() ? baseUrl : UrlConfig.getInstance().getWebinarUrl() ;

    }

}
