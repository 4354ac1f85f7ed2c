/*
 * Holds the base URLs of the remote services and survey pages the client calls, in one
 * process-wide instance. getInstance builds that instance on its first call. Each URL starts from
 * a compiled-in default and is replaced by the matching value from G2MSharedPreferences when that
 * value is non-null and non-empty. Callers then read URLs through the instance getters and can
 * override them at runtime through the setters. The compiled-in defaults stay reachable through
 * the static getDefault methods, and the legacy broker URL can be rewritten per LegacyPartition by
 * inserting a digit suffix before its first dot.
 */
package com.seltaren.universal.networking;

import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;
import com.seltaren.foundation.basicLogger.Log;

public class COLServicesURL
{
    /**
     * Compiled-in fallback URLs. Each one seeds an instance field and is also returned unchanged
     * by a static getDefault method, whatever preferences or setters later hold.
     */
    private static final String GLOBAL_AUTH_URI_DEFAULT = "https://authentication.vendor.example";

    private static final String LEGACY_BROKER_DEFAULT = "https://www.meetings.example";

    private static final String GLOBAL_MEETING_DEFAULT = "https://global.meetings.example";
    private static final String GLOBAL_WEBINAR_DEFAULT = "https://global.webinars.example";
    
    private static final String VIDEO_DEFAULT = "https://videosvc.las.vendor.example";

    private static final String LOGGING_DEFAULT = "https://logging.vendor.example:443";

    private static final String MOBILE_DEFAULT = "https://devices.vendor.example";

    private static final String DIALOUT_DEFAULT = "https://dialoutsvc.vendor.example";
    
    private static final String TNPS_PRO_SURVEY = "https://surveys.vendor.example/SE/?SID=PRO_SURVEY_ID&Q_JFE=0";

    private static final String TNPS_FREE_SURVEY = "https://surveys.vendor.example/SE/?SID=FREE_SURVEY_ID&Q_JFE=0";

    private static final String LABS_SURVEY_DEFAULT = "https://surveys.vendor.example/SE/?SID=LABS_SURVEY_ID&Q_JFE=0";

    /**
     * Partition whose suffix getLegacyBrokerURL(LegacyPartition) splices into the broker URL. For
     * example, P3 contributes the text "3".
     */
    public enum LegacyPartition
    {
        P1("1"), P2("2"), P3("3"), P4("4");
        
        private String _partitionSuffix;
        
        LegacyPartition( String partitionNumber)
        {
            _partitionSuffix = partitionNumber;
        }

        public String getPartitionSuffix()
        {
            return _partitionSuffix;
        }
    };
    
    /**
     * Created lazily by getInstance, which is synchronized so that concurrent first calls build
     * only one instance.
     */
    private static COLServicesURL _instance;

    /**
     * Every field starts at its default, so a getter returns a usable URL even when the matching
     * preference is missing or empty.
     */
    private String _globalAuthURI = GLOBAL_AUTH_URI_DEFAULT;
    private String _legacyBroker = LEGACY_BROKER_DEFAULT;
    private String _globalMeeting = GLOBAL_MEETING_DEFAULT;
    private String _globalWebinar = GLOBAL_WEBINAR_DEFAULT;
    
    private String _mobileService = MOBILE_DEFAULT;
    
    private String _videoService = VIDEO_DEFAULT;
    
    private String _loggingService = LOGGING_DEFAULT;
    
    private String _dialoutService = DIALOUT_DEFAULT;
    
    private String _tNPSProSurvey = TNPS_PRO_SURVEY;
    
    private String _tNPSFreeSurvey = TNPS_FREE_SURVEY;
    
    private String _labsSurvey = LABS_SURVEY_DEFAULT;
    
    private String _providedUrl = "";

    /**
     * Private so that getInstance is the only way to obtain an instance, which keeps preference
     * loading in one place.
     */
    private COLServicesURL()
    {
    }

    /**
     * Preferences are read only on the first call. Later changes to the stored preferences are not
     * picked up by the existing instance; runtime changes go through the setters instead.
     */
    public static synchronized COLServicesURL getInstance()
    {
        if( _instance == null )
        {
            _instance = new COLServicesURL();

            // A null or empty preference keeps the default. For example, an empty broker
            // preference leaves _legacyBroker at LEGACY_BROKER_DEFAULT. The same test is repeated
            // for every URL below.
            String tmpUrl = G2MSharedPreferences.getDefaultGlobalAuthURI();
            if( (tmpUrl != null) && !tmpUrl.equals(""))
            {
                _instance._globalAuthURI = tmpUrl;
            }

            tmpUrl = G2MSharedPreferences.getDefaultBroker();
            if( (tmpUrl != null) && !tmpUrl.equals(""))
            {
                _instance._legacyBroker = tmpUrl;
            }
            
            tmpUrl = G2MSharedPreferences.getDefaultGlobalMeetingService();
            if( ( tmpUrl != null) && !tmpUrl.equals(""))
            {
                _instance._globalMeeting = tmpUrl;
            }
        
            tmpUrl = G2MSharedPreferences.getDefaultGlobalWebinarService();
            if( ( tmpUrl != null) && !tmpUrl.equals(""))
            {
                _instance._globalWebinar = tmpUrl;
            }
            
            tmpUrl = G2MSharedPreferences.getDefaultVideoService();
            if( ( tmpUrl != null) && !tmpUrl.equals(""))
            {
                _instance._videoService = tmpUrl;
            }
            
            tmpUrl = G2MSharedPreferences.getDefaultLoggingService();
            if( ( tmpUrl != null) && !tmpUrl.equals(""))
            {
                _instance._loggingService = tmpUrl;
            }

            tmpUrl = G2MSharedPreferences.getDefaultMobileService();
            if( ( tmpUrl != null) && !tmpUrl.equals(""))
            {
                _instance._mobileService = tmpUrl;
            }

            tmpUrl = G2MSharedPreferences.getDefaultDialoutService();
            if( ( tmpUrl != null) && !tmpUrl.equals(""))
            {
                _instance._dialoutService = tmpUrl;
            }
            
            tmpUrl = G2MSharedPreferences.getDefaulttNPSProSurvey();
            if( ( tmpUrl != null) && !tmpUrl.equals(""))
            {
                _instance._tNPSProSurvey = tmpUrl;
            }
            
            tmpUrl = G2MSharedPreferences.getDefaulttNPSFreeSurvey();
            if( ( tmpUrl != null) && !tmpUrl.equals(""))
            {
                _instance._tNPSFreeSurvey = tmpUrl;
            }

            tmpUrl = G2MSharedPreferences.getDefaultLabsSurvey();
            if( ( tmpUrl != null) && !tmpUrl.equals(""))
            {
                _instance._labsSurvey = tmpUrl;
            }
            
            // Logs the values chosen after the preference overrides, once, when the instance is
            // first built.
            Log.debug("Using global auth url:          " + _instance._globalAuthURI);
            Log.debug("Using legacy url:          " + _instance._legacyBroker );
            Log.debug("Using meeting service url: " + _instance._globalMeeting );
            Log.debug("Using webinar service url: " + _instance._globalWebinar);
            Log.debug("Using video service url: " + _instance._videoService);
            Log.debug("Using mobile service url: " + _instance._mobileService);
            Log.debug("Using logging service url: " + _instance._loggingService);
            Log.debug("Using telemetry service url: " + _instance._loggingService);
            Log.debug("Using dialout service url: " + _instance._dialoutService);
            Log.debug("Using tNPS survey url: " + _instance._tNPSProSurvey);
            Log.debug("Using Labs survey url: " + _instance._labsSurvey);
        }
        return _instance;
    }

    /**
     * These static methods return the compiled-in constants only, never a preference value or a
     * value passed to a setter.
     */
    public static String getDefaultAuthURI()
    {
        return GLOBAL_AUTH_URI_DEFAULT;
    }

    public static String getDefaultLegacyBrokerUrl()
    {
        return LEGACY_BROKER_DEFAULT;
    }

    public static String getDefaultGlobalMeetingServiceUrl()
    {
        return GLOBAL_MEETING_DEFAULT;
    }

    public static String getDefaultGlobalWebinarServiceUrl()
    {
        return GLOBAL_WEBINAR_DEFAULT;
    }
    
    public static String getDefaultVideoServiceUrl()
    {
        return VIDEO_DEFAULT;
    }
    
    public static String getDefaultLoggingServiceUrl()
    {
        return LOGGING_DEFAULT;
    }
    
    public static String getDefaultDialoutServiceUrl()
    {
        return DIALOUT_DEFAULT;
    }

    /**
     * Returns the pro survey constant. No static default accessor exists for the free survey.
     */
    public static String getDefaulttNPSSurvey()
    {
        return TNPS_PRO_SURVEY;
    }

    public static String getDefaultLabsSurvey()
    {
        return LABS_SURVEY_DEFAULT;
    }

    public static String getDefaultMobileDevicesUrl()
    {
        return MOBILE_DEFAULT;
    }

    /**
     * Instance getters return the current field values: the default, the preference override, or
     * the last setter argument.
     */
    public String getGlobalAuthURI()
    {
        return _globalAuthURI;
    }

    
    public String getMobileURL()
    {
        return _mobileService;
    }

    
    public String getLegacyBrokerURL()
    {
        return _legacyBroker;
    }
    
    public String getLegacyBrokerURL( LegacyPartition partition )
    {
        String[] parts = _legacyBroker.split("\\.");
        return parts[0] + partition.getPartitionSuffix() + _legacyBroker.substring(parts[0].length(),_legacyBroker.length()); 
    }

    
    public String getGlobalMeetingURL()
    {
        return _globalMeeting;
    }
    
    public String getGlobalWebinarURL()
    {
        return _globalWebinar;
    }

    public String getVideoURL()
    {
    	return _videoService; 
    }
    
    public String getLoggingURL()
    {
        return _loggingService;
    }
    
    public String getDialoutURL()
    {
        return _dialoutService;
    }
    
    public String gettNPSProSurveyUrl()
    {
    	return _tNPSProSurvey;
    }
    
    public String gettNPSFreeSurveyUrl()
    {
        return _tNPSFreeSurvey;
    }

    public String getLabsSurveyURL()
    {
        return _labsSurvey;
    }
    
    /**
     * Setters replace the value on the shared instance, so every later caller of getInstance sees
     * the new URL. They accept any string without checking it.
     */
    public void setGlobalAuthURI(String newGlobalAuthURI)
    {
        _globalAuthURI = newGlobalAuthURI;
    }

    public void setLegacyBrokerURL(String newLegacyBroker)
    {
        _legacyBroker = newLegacyBroker;
    }

    public void setGlobalMeetingURL(String newGlobalMeeting)
    {
        _globalMeeting = newGlobalMeeting;
    }

    public void setGlobalWebinarURL( String newGlobalWebinar )
    {
        _globalWebinar = newGlobalWebinar;
    }
    
    public void setVideoURL( String newVideoService )
    {
        _videoService = newVideoService;
    }
    
    public void setLoggingURL( String newLoggingService )
    {
        _loggingService = newLoggingService;
    }

    public void setMobileURL( String newMobileService )
    {
        _mobileService = newMobileService;
    }
    
    public void setDialoutURL( String newDialoutService )
    {
        _dialoutService = newDialoutService;
    }

    /**
     * Replaces only the pro survey URL. The free survey URL keeps the value set when the instance
     * was built.
     */
    public void settNPSSurveyURL( String newtNPSSurvey )
    {
    	_tNPSProSurvey = newtNPSSurvey;
    }
    
    public void setLabsSurveyURL( String newLabsSurveyURL )
    {
        _labsSurvey = newLabsSurveyURL;
    }
}
