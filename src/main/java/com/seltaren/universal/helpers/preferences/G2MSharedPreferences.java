package com.seltaren.universal.helpers.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Base64;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.networking.COLServicesURL;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Map.Entry;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * The G2M shared preferences.
 */
public class G2MSharedPreferences 
{	
	/**
	 * The environments used to access different servers.
	 */
	public static enum Environment
	{
		/**
		 * Names are stored as plain strings via setSelectedEnvironment. Live's name is the
		 * fallback in getSelectedEnvironment, so renaming Live changes what an unset selection
		 * returns.
		 */
		Live, 
		Stage, 
		GlobalED1,
		GlobalRC1,
		GlobalQA3, 
		i2, 
		i3, 
		i5,
		qa3;
		
		/**
		 * Returns the names of all the environments.
		 */
		static public String[] toStringArray()
		{
			// Sized from values(), so the array tracks added constants and keeps declaration
			// order. A new array is built on each call.
			String[] strings = new String[values().length];
			int i = 0;
			for(Environment environment : values())
			{
				// No constant overrides toString, so each entry is the declared name exactly, e.g.
				// "GlobalED1".
				strings[i++] = environment.toString();
			}
			return strings;
		}
		
	};
	
	/**
	 * The cert types.
	 */
	public static enum CertType
	{
		/**
		 * LIVE's name is CERT_TYPE_DEFAULT_VALUE, so renaming LIVE changes what getCertificateType
		 * returns when nothing is stored.
		 */
		LIVE,
		TEST,
		TRUST_ALL;
		
		/**
		 * Returns the names of all the cert types.
		 */
		static public String[] toStringArray()
		{
			// Same as Environment.toStringArray: one name per constant, in declaration order.
			String[] strings = new String[values().length];
			int i = 0;
			for(CertType certType : values())
			{
				strings[i++] = certType.toString();
			}
			return strings;
		}
	};
	
	// Default values
	
	// The default value for cert type.
	private static final String CERT_TYPE_DEFAULT_VALUE = CertType.LIVE.toString();
	
	// The default value for communication protocol version.
	private static final int COMM_PROTOCOL_VERSION_DEFAULT_VALUE = 20;
	
	// The key for the 'show the application rate dialog' flag.
	private static final String SHOW_RATE_APPLICATION = "RATE_APPLICATION";
	
	// The default value for the 'show the application rate dialog' flag.
	private static final boolean SHOW_RATE_APPLICATION_DEFAULT_VALUE = true;
	
	// The default value for the session count.
	private static final int SESSION_COUNT_DEFAULT_VALUE = 0;
	
	// The default value for the join attempt count.
	private static final int JOIN_ATTEMPT_COUNT_DEFAULT_VALUE = 0;
	
	// The default value for the successful join count.
	private static final int JOIN_SUCCESS_COUNT_DEFAULT_VALUE = 0;
	
	// The default value for the free join attempt count.
	private static final int FREE_JOIN_ATTEMPT_COUNT_DEFAULT_VALUE = 0;
	
	// The default value for the free successful join count.
	private static final int FREE_JOIN_SUCCESS_COUNT_DEFAULT_VALUE = 0;
	
	// The key for the default broker.
	private static final String DEFAULT_BROKER_KEY = "DEFAULT_BROKER";
	
	// The key for the global auth uri.
	private static final String DEFAULT_GLOBAL_AUTH_URI = "DEFAULT_GLOBAL_AUTH_URI";
	
	//the key for the default dialout service
	private static final String DEFAULT_DIALOUT_SERVICE_KEY = "DEFAULT_DIALOUT_SERVICE_KEY";
	
	//the key for the call-type
	private static final String USE_VOIP_KEY = "VOIP_DEFAULT";
	
	// The key for the organizer email.
	private static final String ORGANIZER_EMAIL_KEY = "ORGANIZER_EMAIL_NAME";
	
	// The key for the organizer auth token.
	private static final String ORGANIZER_AUTH_TOKEN_KEY = "ORGANIZER_AUTH_TOKEN";
	
	// The key for the user name.
	private static final String USER_NAME_KEY = "USER_NAME";
	
	// The key for the user email.
	private static final String USER_EMAIL_KEY = "EMAIL_NAME";
	
	//The key for the the users preference for H.D Faces
	private static final String HDFACES_ENABLED_KEY = "HDFACES_SETTING";
	
	//The key for the the users preference for being notified before a session
	private static final String NOTIFY_BEFORE_SESSION_KEY = "NOTIFY_BEFORE_SESSION";
	
	//The key for the users preference for MuteOnJoin
	private static final String MUTE_ON_JOIN_KEY = "MUTE_ON_JOIN";	
	
	//The default value for MuteOnJoin
	private static final boolean MUTE_ON_JOIN_DEFAULT_VALUE = true;
	
	// The key for the meeting ID.
	private static final String MEETING_ID_KEY = "MEETING_ID";
	
	// The key for the secret key for encryption/decryption.
	private static final String INITIAL_SCREEN_BUNDLE = "s9mTbJTCfhUdLqT98vOUuYQrXd2w2LvQRTKjaptvx02=";
	
	// The key for getting and setting the last EP version check.
	private static final String LAST_EP_VERSION_CHECK = "LastEPVersionCheck";
	
	// The key for the stored G2M application crash count.
	private static final String APPLICATION_CRASH_COUNT = "APPLICATION_CRASH_COUNT";
	
	// The default value for the G2M application crash count.
	private static final int APPLICATION_CRASH_COUNT_DEFAULT_VALUE = 0;
	
	// The key for the stored authentication persistent state.
	private static final String AUTH_PERSISTENT_STATE = "AUTH_PERSISTENT_STATE";

	// The key for getting and setting the disable version check.
	private static final String DEFAULT_DISABLE_VERSION_CHECK = "DEFAULT_DISABLE_VERSION_CHECK";

	// The key for getting and setting the deafult mobile service.
	private static final String DEFAULT_MOBILE_SERVICE_KEY = "DEFAULT_MOBILE_SERVICE_KEY";
	
	// The key for getting and setting the deafult video service.
	private static final String DEFAULT_VIDEO_SERVICE_KEY = "DEFAULT_VIDEO_SERVICE_KEY";
	
	// The key for getting and setting the default logging service.
	private static final String DEFAULT_LOGGING_SERVICE_KEY = "DEFAULT_LOGGING_SERVICE_KEY";
	
	//The key for defining the default labs survey URL
	private static final String DEFAULT_LABS_SURVEY_KEY = "DEFAULT_LABS_SURVEY_KEY";
	
	//The key for the free tNPS survey url
	private static final String DEFAULT_TNPS_FREE_SURVEY_KEY = "DEFAULT_TNPS_FREE_SURVEY_KEY";
	
	//The key for the tNPS Survey Url
	private static final String DEFAULT_TNPS_PRO_SURVEY_KEY = "DEFAULT_TNPS_PRO_SURVEY_KEY";
	
	// The key for getting and setting the default video protocol version.
	private static final String VIDEO_PROTOCOL_VERSION = "VIDEO_PROTOCOL_VERSION";
	
	// The default value to get and set the video protocol version.
	private static final int VIDEO_PROTOCOL_VERSION_DEFAULT_VALUE = 1;
	
	// The Key used to get and set the session count.
	private static final String SESSION_COUNT =  "SESSION_COUNT";

	// The Key used to get and set the join attempt count.
	private static final String JOIN_ATTEMPT_COUNT =  "JOIN_ATTEMPT_COUNT";
	
	// The Key used to get and set the successful join count.
	private static final String JOIN_SUCCESS_COUNT =  "JOIN_SUCCESS_COUNT";
	
	// The Key used to get and set the free join attempt count.
	private static final String FREE_JOIN_ATTEMPT_COUNT =  "FREE_JOIN_ATTEMPT_COUNT";
	
	// The Key used to get and set the free successful join count.
	private static final String FREE_JOIN_SUCCESS_COUNT =  "FREE_JOIN_SUCCESS_COUNT";
	
	//  The key for the camera source state.
	private static final String CAMERA_SHARING_STATE = "CAMERA_SHARING_STATE";
	
	// The default value to get and set the camera source state.
	private static final boolean CAMERA_SHARING_STATE_DEFAULT_VALUE = false;

	// The Key used to get and set the successful meeting count.
	private static final String SUCCESSFUL_MEETING_COUNT =  "SUCCESSFUL_MEETING_COUNT";
	
	// The default value for the successful meeting count.
	private static final int SUCCESSFUL_MEETING_COUNT_DEFAULT_VALUE = 0;

	// The Key used to get and set the minimal meeting duration criterion.
	private static final String MIN_MEETING_DURATION =  "MIN_MEETING_DURATION";
	
	// The default value for the minimal meeting duration criterion.
	private static final int MIN_MEETING_DURATION_DEFAULT_VALUE = 10;
	
	// The Key used to get and set the rate interval criterion.
	private static final String RATE_INTERVAL =  "RATE_INTERVAL";
	
	// The key for the leave reason string.
	private static final String LEAVE_REASON =  "LEAVE_REASON";
	
	// Default the leave reason string.
	private static final String LEAVE_REASON_DEFAULT_VALUE =  null;
	
	// The default value for the rate interval criterion.
	private static final int RATE_INTERVAL_DEFAULT_VALUE = 20;

	// The Key used to get and set the minimal successful meeting criterion.
	private static final String MIN_SUCCESSFUL_MEETING =  "MIN_SUCCESSFUL_MEETING";
	
	// The default value for the minimal successful meeting criterion.
	private static final int MIN_SUCCESSFUL_MEETING_DEFAULT_VALUE = 3;
	// The key to get and set the is first install value.
	private static final String IS_FIRST_INSTALL_KEY = "IS_FIRST_INSTALL";
	
	//The default value for is first install
	private static final boolean IS_FIRST_INSTALL_DEFAULT_VALUE = true;
	
	// The key to get and set the selected environment.
	private static final String SELECTED_ENVIRONMENT =  "SELECTED_ENVIRONMENT";
	
	//The log level key
	private static final String LOGGING_LEVEL_KEY = "LOGGING_LEVEL";
	
	//The empty string default value
	private static final String EMPTY_STRING_DEFAULT_VALUE = "";
	
	// The default last epoch version check.
	private static final long LAST_EP_VERSION_CHECK_DEFAULT = 1307550003726L;
	
	//The default value for getOrganizerNativeBuildVersion()
	private static final int ORGANIZER_NATIVE_BUILD_VERSION_DEFAULT_VALUE = -100;
	
	/**
	 * Key for the organizer help bubble flag. This class only ever stores true here.
	 */
	private static final String ORGANIZER_HELP_BUBBLE_SEEN = "ORGANIZER_HELP_BUBBLE_SEEN";
	
	/**
	 * Bubbles count as unseen until setOrganizerHelpBubbleSeen stores true.
	 */
	private static final boolean ORGANIZER_HELP_BUBBLE_SEEN_DEFAULT_VALUE = false;
	
	// The key for Native Organizer build version
	private static final String ORGANIZER_NATIVE_BUILD_VERSION = "ORGANIZER_NATIVE_BUILD_VERSION";
	
	/**
	 * Key for the communication protocol version; the fallback is
	 * COMM_PROTOCOL_VERSION_DEFAULT_VALUE, 20.
	 */
	private static final String COMM_PROTOCOL_VERSION = "COMM_PROTOCOL_VERSION";
	
	// The name for the preference object.
	private static final String PREFERENCE_NAME = "G2MPreferences";
	
	//The key for the global meeting service
	private static final String DEFAULT_GLOBAL_MEETING_SERVICE_KEY = "DEFAULT_GLOBAL_MEETING_SERVICE_KEY";	
	
	//The key for the global webinar service
	private static final String DEFAULT_GLOBAL_WEBINAR_SERVICE_KEY =  "DEFAULT_GLOBAL_WEBINAR_SERVICE_KEY";	
	
	//The default value for notify before session
	private static final boolean NOTIFY_BEFORE_SESSION_DEFAULT_VALUE = true;
	
	//The boolean default value for Camera HD value
	private static final boolean HDFACES_ENABLED_DEFAULT_VALUE = true; //HD Faces on by default
	
	// The key used to get and set the organizer password.
	private static final String DEFAULT_AUDIO_PADDING = "AUDIO_PADDING";
	
	//The key used to get and set the cert type.
	private static final String CERT_TYPE_KEY = "CERT_TYPE";
	
	//Defaut use of VoIP value.
	private static final boolean USE_VOIP_DEFAULT_VALUE = true;
	
	/**
	 * Bit length passed to getSecretKey when init finds no stored secret. An existing secret is
	 * reused, so changing this affects only secrets generated afterwards.
	 */
	private static final int SECRET_KEY_LENGTH = 256;
	
	/**
	 * Key for the V2 message flag, read by showV2Message with a fallback of true.
	 */
	private static final String SHOW_V2_MESSAGE = "SHOW_V2_MESSAGE";
	
	// The default value indicating to show the V2 message.
	private static final boolean SHOW_V2_MESSAGE_DEFAULT_STATE = true;
	
	// The shared preferences.
	private static SharedPreferences _sharedPreferences;
	
	// The crypto helper for "G2M" shared preferences.
	private static G2MCryptoHelper _g2mCryptoHelper;
	
	/**
	 * Decode the given data String to a byte array.
	 * 
	 * @param data The data String to be decoded.
	 * @return the decoded data String as a byte array.
	 */
	private static byte[] decodeData(String data)
	{	
		// Create a byte array for decoding the data.
		byte[] decodeData = null;
		
		// A null string, such as a missing entry, gives null instead of an exception from
		// Base64.decode.
		if(null != data)
		{
			// Decode the data.
			decodeData = Base64.decode(data, Base64.NO_WRAP);
		}
		
		// Return the decoded data.
		return decodeData;
	}
	
	/**
	 * Encodes the given data as a String.
	 * 
	 * @param data The data to be encoded.
	 * @return the data as a String.
	 */
	private static String encodeData(byte[] data)
	{
		// Create a String object for the encoded data. 
		String encodedData = null;
		
		// Null in, null out. NO_WRAP keeps the output on one line with no trailing newline. That
		// matters because encoded encrypted keys are used as preference names.
		if(null != data)
		{
			// Encode the data as a String.
			encodedData = Base64.encodeToString(data, Base64.NO_WRAP);
		}
		
		// Return the encoded data.
		return encodedData;
	}

	/**
	 * Returns the stored G2M application crash count.
	 * 
	 * @return the G2M application crash count.
	 */
	public static int getApplicationCrashCount()
	{
		// 0 when nothing is stored or the read fails.
		return getSharedPreference(APPLICATION_CRASH_COUNT, APPLICATION_CRASH_COUNT_DEFAULT_VALUE);
	}
	
	/**
	 * Returns the stored authentication persistent state.
	 * 
	 * @return the stored authentication persistent state.
	 */
	public static byte[] getAuthPersistentState()
	{
		// Create an object to store the authentication persistent state.
		byte[] authPersistentState = null;
		
		// Get the authentication persistent state as a String.
		String authPersistentStateString = getSharedPreference(AUTH_PERSISTENT_STATE, null);
		
		// Nothing stored gives null. This uses Base64.DEFAULT to match setAuthPersistentState. The
		// resulting string is encrypted and encoded again by the generic storage path.
		if(null != authPersistentStateString)
		{
			// Set the authentication persistent state.
			authPersistentState = Base64.decode(authPersistentStateString, Base64.DEFAULT);
		}
		
		// Return the stored authentication persistent state.
		return authPersistentState;
	}

	/**
	 * Returns the stored camera source state.
	 * 
	 * @return the stored camera source state.
	 */
	public static boolean getCameraSharingState()
	{
		// Get the stored camera source state.
		return getSharedPreference(CAMERA_SHARING_STATE, CAMERA_SHARING_STATE_DEFAULT_VALUE);
	}

	/**
	 * Returns the default certificate type.
	 * 
	 * @return the default certificate type.
	 */
	public static String getCertificateType()
	{
		// The fallback is "LIVE", the name of CertType.LIVE.
		return getSharedPreference(CERT_TYPE_KEY, CERT_TYPE_DEFAULT_VALUE);
	}
	
	/**
	 * Return the default communication protocol version.
	 * @return the default communication protocol version.
	 */
	public static int getCommProtocolVersion()
	{
		// 20 when nothing is stored or the read fails.
		return getSharedPreference(COMM_PROTOCOL_VERSION, COMM_PROTOCOL_VERSION_DEFAULT_VALUE);
	}
	
	/**
	 * Returns the stored default broker.
	 * @return the stored default broker.
	 */
	public static String getDefaultBroker()
	{
		// The fallback URL is taken from COLServicesURL on every call, even when a value is
		// stored, because the argument is evaluated before the lookup.
		return getSharedPreference(DEFAULT_BROKER_KEY, 
				COLServicesURL.getInstance().getLegacyBrokerURL());
	}
	
	/** 
	 * Gets the stored global dialout service.
	 * 
	 * @return the global dialout service.
	 */
	public static String getDefaultDialoutService()
	{
		// As with getDefaultBroker, the fallback URL is fetched on every call.
		return getSharedPreference(DEFAULT_DIALOUT_SERVICE_KEY, 
				COLServicesURL.getInstance().getDialoutURL());
	}
	
	/**
	 * Returns the Global Auth URI to use.
	 * @return the Global Auth URI to use.
	 */
	public static String getDefaultGlobalAuthURI()
	{
		// As with getDefaultBroker, the fallback URL is fetched on every call.
		return getSharedPreference(DEFAULT_GLOBAL_AUTH_URI, 
					COLServicesURL.getInstance().getGlobalAuthURI());
	}
	
	// Gets the gobal meeting service association to the environment.
	public static String  getDefaultGlobalMeetingService()
	{
		// As with getDefaultBroker, the fallback URL is fetched on every call.
		return getSharedPreference(DEFAULT_GLOBAL_MEETING_SERVICE_KEY, 
				COLServicesURL.getInstance().getGlobalMeetingURL());
	}
	
	// Gets the gobal webinar service association to the envr.
	public static String  getDefaultGlobalWebinarService()
	{
		// As with getDefaultBroker, the fallback URL is fetched on every call.
		return getSharedPreference(DEFAULT_GLOBAL_WEBINAR_SERVICE_KEY,
				COLServicesURL.getInstance().getGlobalWebinarURL());
	}
		
	/** 
	 * Returns the stored default "labs survey".
	 * 
	 * @return the stored default "labs survey".
	 */
	public static String getDefaultLabsSurvey()
	{
		// As with getDefaultBroker, the fallback URL is fetched on every call.
		return getSharedPreference(DEFAULT_LABS_SURVEY_KEY, 
				COLServicesURL.getInstance().getLabsSurveyURL());
	}
	
	// Return the default Logging Service
	public static String getDefaultLoggingService()
	{
		// As with getDefaultBroker, the fallback URL is fetched on every call.
		return getSharedPreference(DEFAULT_LOGGING_SERVICE_KEY, 
				COLServicesURL.getInstance().getLoggingURL());
	}
	 	
	/**
	 * Returns the stored default mobile service.
	 * 
	 * @return the stored default mobile service.
	 */
	public static String getDefaultMobileService()
	{
		// As with getDefaultBroker, the fallback URL is fetched on every call.
		return getSharedPreference(DEFAULT_MOBILE_SERVICE_KEY, 
				COLServicesURL.getInstance().getMobileURL());
	}

	/**
	 * Returns the default video protocol version.
	 * 
	 * @return the default video protocol version.
	 */
	public static int getDefaultVideoProtocolVersion()
	{
		// The default video protocol version is fixed, not read from the preferences.
		return VIDEO_PROTOCOL_VERSION_DEFAULT_VALUE;
	}

	/**
	 * Returns the stored default video service.
	 * 
	 * @return the stored default video service.
	 */
	public static String getDefaultVideoService()
	{
		// As with getDefaultBroker, the fallback URL is fetched on every call.
		return getSharedPreference(DEFAULT_VIDEO_SERVICE_KEY, 
				COLServicesURL.getInstance().getVideoURL());
	}
	
	/**
	 * Gets the Default URL for the free Tnps Survey 
	 * @return The tNPS Free Survey URL to display for this session
	 */
	public static String getDefaulttNPSFreeSurvey()
	{
		// As with getDefaultBroker, the fallback URL is fetched on every call.
		return getSharedPreference(DEFAULT_TNPS_FREE_SURVEY_KEY, 
				COLServicesURL.getInstance().gettNPSFreeSurveyUrl());
	}
	
	/**
	 * Gets the default URL for the Pro TnpsSurvey
	 * @return The Tnps survey URL associated with the current session.
	 */
	public static String getDefaulttNPSProSurvey()
	{
		// As with getDefaultBroker, the fallback URL is fetched on every call.
		return getSharedPreference(DEFAULT_TNPS_PRO_SURVEY_KEY, 
				COLServicesURL.getInstance().gettNPSProSurveyUrl());
	}

	/**
	 * Returns the stored disable version check flag.
	 * 
	 * @return the stored disable version check flag.
	 */
	public static boolean getDisableVersionCheck()
	{
		// false when never set.
		return getSharedPreference(DEFAULT_DISABLE_VERSION_CHECK, false);
	}

	/**
	 * Returns the stored free join attempt count.
	 * 
	 * @return the stored free join attempt count.
	 */
	public static int getFreeJoinAttemptCount()
	{
		return getSharedPreference(FREE_JOIN_ATTEMPT_COUNT, FREE_JOIN_ATTEMPT_COUNT_DEFAULT_VALUE);
	}

	/**
	 * Returns the stored free successful join count.
	 * 
	 * @return the stored free successful join count.
	 */
	public static int getFreeJoinSuccessCount()
	{
		return getSharedPreference(FREE_JOIN_SUCCESS_COUNT, FREE_JOIN_SUCCESS_COUNT_DEFAULT_VALUE);
	}

	/**
	 * Returns the secret key for the G2M shared preferences encryption.
	 * 
	 * @return the secret key for the G2M shared preferences encryption.
	 */
	private static String getG2MSharedPreferencesEncryptionKey()
	{
		// Return the stored secret key for the G2M shared preferences encryption.
		return _sharedPreferences.getString(INITIAL_SCREEN_BUNDLE, EMPTY_STRING_DEFAULT_VALUE);
	}

	/**
	 * Returns the status of the HD faces from SharedPreferences.
	 * @return whether HD faces is enabled.
	 */
	public static boolean getHDFacesEnabled()
	{
		return getSharedPreference(HDFACES_ENABLED_KEY, HDFACES_ENABLED_DEFAULT_VALUE);
	}
	
	/**
	 * Returns the stored join attempt count.
	 * 
	 * @return the stored join attempt count.
	 */
	public static int getJoinAttemptCount()
	{
		return getSharedPreference(JOIN_ATTEMPT_COUNT, JOIN_ATTEMPT_COUNT_DEFAULT_VALUE);
	}

	/**
	 * Returns the stored successful join count.
	 * 
	 * @return the stored successful join count.
	 */
	public static int getJoinSuccessCount()
	{
		return getSharedPreference(JOIN_SUCCESS_COUNT, JOIN_SUCCESS_COUNT_DEFAULT_VALUE);
	}

	/**
	 * Returns the stored last EP version check.
	 * 
	 * @return the stored last EP version check.
	*/
	public static long getLastEpVersionCheck()
	{		
		// The fallback is the fixed LAST_EP_VERSION_CHECK_DEFAULT constant, not the current time.
		return getSharedPreference(LAST_EP_VERSION_CHECK, LAST_EP_VERSION_CHECK_DEFAULT);
	}

	/**
	 * Returns the stored leave reason.
	 * 
	 * @return The stored leave reason.
	 */
	public static String getLeaveReason()
	{
		// Get the leave reason.
		String leaveReason = getSharedPreference(LEAVE_REASON, LEAVE_REASON_DEFAULT_VALUE);
		
		// Set the leave reason to its default value.
		setSharedPreference(LEAVE_REASON, LEAVE_REASON_DEFAULT_VALUE);
		
		// Return the stored leave reason.
		return leaveReason;
	}
	
	/**
	 * Returns the stored Native logging level.
	 * @return the stored Native logging level.
	 */
	public static String getLoggingLevel() 
	{
		// Empty string, not null, when nothing is stored.
		return getSharedPreference(LOGGING_LEVEL_KEY, EMPTY_STRING_DEFAULT_VALUE);
	}
	
	/**
	 * Gets the stored Meeting Id
	 * 
	 * @return Gets the stored Meeting Id
	 */
	public static String getMeetingID()
	{
		// Empty string, not null, when nothing is stored.
		String meetingId = getSharedPreference(MEETING_ID_KEY, EMPTY_STRING_DEFAULT_VALUE);

		return meetingId;
	}
	
	/**
	 * Returns the stored minimal meeting duration criterion.
	 * 
	 * @return the stored minimal meeting duration criterion.
	 */
	public static int getMinMeetingDurationCriterion()
	{
		// 10 when nothing is stored.
		return getSharedPreference(MIN_MEETING_DURATION, MIN_MEETING_DURATION_DEFAULT_VALUE);
	}

	
	/**
	 * Returns the stored minimal successful meeting criterion.
	 * 
	 * @return the stored minimal successful meeting criterion.
	 */
	public static int getMinSuccessfulMeetingCriterion()
	{
		// 3 when nothing is stored.
		return getSharedPreference(MIN_SUCCESSFUL_MEETING, MIN_SUCCESSFUL_MEETING_DEFAULT_VALUE);
	}
	
	/** 
	 * Gets whether the user wants to mute thier microphone on join
	 * 
	 * @return whether the user wants to mute their microphone
	 */
	public static boolean getMuteOnJoin()
	{
		// Muting on join is on unless false has been stored.
		return getSharedPreference(MUTE_ON_JOIN_KEY, MUTE_ON_JOIN_DEFAULT_VALUE);
	}	

	/**
	 * Gets whether the user wants to be notified before a session.
	 * 
	 * @return whether to notify before a session
	 */
	public static boolean getNotifyBeforeSession()
	{
		// Notification is on unless false has been stored.
		return getSharedPreference(NOTIFY_BEFORE_SESSION_KEY, NOTIFY_BEFORE_SESSION_DEFAULT_VALUE);
	}	

	/**
	 * Returns the stored organizer auth token.
	 * 
	 * @return the stored organizer auth token.
	 */
	public static String getOrganizerAuthToken()
	{
		// Empty string, not null, when no token is stored.
		return getSharedPreference(ORGANIZER_AUTH_TOKEN_KEY, EMPTY_STRING_DEFAULT_VALUE);
	}
	
	/**
	 * Returns the stored organizer email.
	 * 
	 * @return the stored organizer email.
	 */
	public static String getOrganizerEmail()
	{
		return getSharedPreference(ORGANIZER_EMAIL_KEY, EMPTY_STRING_DEFAULT_VALUE);
	}
	
	/**
	 * Gets the seen status for the organizer help bubbles.
	 * @return whether the help bubbles have been seen.
	 */
	public static boolean getOrganizerHelpBubbleSeen()
	{
		// false until setOrganizerHelpBubbleSeen has run.
		return getSharedPreference(ORGANIZER_HELP_BUBBLE_SEEN, ORGANIZER_HELP_BUBBLE_SEEN_DEFAULT_VALUE);
	}
	/**
	 * Gets the Stored native Build version of organizer apk
	 * @return the stored native build version.
	 */
	public static int getOrganizerNativeBuildVersion()
	{
		// -100 when nothing is stored or the read fails.
		return getSharedPreference(ORGANIZER_NATIVE_BUILD_VERSION, ORGANIZER_NATIVE_BUILD_VERSION_DEFAULT_VALUE);
	}
	
	/**
	 * Returns the stored organizer password.
	 * 
	 * @return the stored organizer password.
	 */
	public static String getOrganizerPassword()
	{
		// The password is stored under the DEFAULT_AUDIO_PADDING key. Changing that constant
		// leaves passwords stored under the old name unreadable.
		return getSharedPreference(DEFAULT_AUDIO_PADDING, EMPTY_STRING_DEFAULT_VALUE);
	}
	/**
	 * Returns the stored rate interval criterion.
	 * 
	 * @return the stored rate interval criterion.
	 */
	public static int getRateIntervalCriterion()
	{
		// 20 when nothing is stored.
		return getSharedPreference(RATE_INTERVAL, RATE_INTERVAL_DEFAULT_VALUE);
	}

	/**
	 * Returns the stored selected environment.
	 * 
	 * @return the stored selected environment.
	 */
	public static String getSelectedEnvironment() 
	{
		// Live's name when nothing is stored.
		return getSharedPreference(SELECTED_ENVIRONMENT, Environment.Live.toString());
	}
	
	/**
	 * Returns the session count.
	 * 
	 * @return the session count.
	 */
	public static int getSessionCount()
	{
		// 0 when nothing is stored; syncJoinCounts uses this as the floor for both join counts.
		return getSharedPreference(SESSION_COUNT, SESSION_COUNT_DEFAULT_VALUE);
	}

	/**
	 * Returns the stored shared preference with the given key.
	 * 
	 * @param key The key for the shared preference.
	 * @param defaultValue The value returned when nothing could be read.
	 * @return the stored shared preference with the given key.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T getSharedPreference(String key, T defaultValue)
	{
		// The lookup starts from defaultValue. It is replaced only when decryption yields a
		// non-null object.
		T sharedPreference = defaultValue;
		
		// Any exception is logged and swallowed, so the caller gets defaultValue. A failed read
		// looks the same as an unset key, and nothing reaches the caller.
		try
		{
			// The secret is read fresh from its plain entry on every call rather than cached, so a
			// secret that init has just written is used at once.
			byte[] g2mSharedPreferencesEncryptionKey = decodeData(getG2MSharedPreferencesEncryptionKey());

			// Encrypt the key.
			key = encodeData(_g2mCryptoHelper.encrypt(key, g2mSharedPreferencesEncryptionKey));
			
			// Decode the stored encrypted shared preference.
			byte[] encryptedSharedPreference = decodeData(_sharedPreferences.getString(key, null));
			
			// Decrypt the shared preference.
			Object decryptedSharedPreference = _g2mCryptoHelper.decrypt(
					encryptedSharedPreference, g2mSharedPreferencesEncryptionKey);
			
			// If the decryption was successful...
			if(null != decryptedSharedPreference)
			{
				// ...store the decoded value.
				sharedPreference = (T)decryptedSharedPreference;
			}
		}
		catch (IOException ioException)
		{
			// Log the IOException.
			Log.error("G2MSharedPreferences :: IOException in getSharedPreference()", ioException);
		}		
		catch (NoSuchAlgorithmException noSuchAlgorithmException) 
		{
			// Log the NoSuchAlgorithmException.
			Log.error("G2MSharedPreferences :: NoSuchAlgorithmException in getSharedPreference()", noSuchAlgorithmException);
		}
		catch (NoSuchPaddingException noSuchPaddingException) 
		{
			// Log the NoSuchPaddingException.
			Log.error("G2MSharedPreferences :: NoSuchPaddingException in getSharedPreference()", noSuchPaddingException);
		}
		catch (InvalidKeyException invalidKeyException) 
		{
			// Log the InvalidKeyException.
			Log.error("G2MSharedPreferences :: InvalidKeyException in getSharedPreference()", invalidKeyException);
		}
		catch (IllegalBlockSizeException illegalBlockSizeException) 
		{
			// Log the IllegalBlockSizeException.
			Log.error("G2MSharedPreferences :: IllegalBlockSizeException in getSharedPreference()", illegalBlockSizeException);
		}
		catch (BadPaddingException badPaddingException) 
		{
			// Log the BadPaddingException.
			Log.error("G2MSharedPreferences :: BadPaddingException in getSharedPreference()", badPaddingException);
		}
		catch(Exception exception)
		{
			// Log the Exception.
			Log.error("G2MSharedPreferences :: Exception in getSharedPreference()", exception);
		}
		
		// The stored value's type must match defaultValue's type. The cast to T is erased, so a
		// mismatch is not caught here. It surfaces at the caller, where the result is assigned or
		// unboxed.
		return sharedPreference;
	}
	
	/**
	 * Returns the stored 'show the application rate dialog' flag.
	 * 
	 * @return the stored 'show the application rate dialog' flag.
	 */
	public static boolean getShowRateApplication()
	{
		// true unless false has been stored.
		return getSharedPreference(SHOW_RATE_APPLICATION, SHOW_RATE_APPLICATION_DEFAULT_VALUE);
	}

	/**
	 * Returns the stored successful meeting count.
	 * 
	 * @return the stored successful meeting count.
	 */
	public static int getSuccessfulMeetingCount()
	{
		return getSharedPreference(SUCCESSFUL_MEETING_COUNT, SUCCESSFUL_MEETING_COUNT_DEFAULT_VALUE);
	}
	
	/**
	 * Get's the default value for the call-type option.
	 * @return Default Value
	 */
	public static boolean getUseVoIP()
	{
		// VoIP is on unless false has been stored.
		return getSharedPreference(USE_VOIP_KEY, USE_VOIP_DEFAULT_VALUE);
	}
	
	/**
	 * Returns the stored user's email.
	 * 
	 * @return the stored user's email.
	 */
	public static String getUserEmail()
	{
		return getSharedPreference(USER_EMAIL_KEY, EMPTY_STRING_DEFAULT_VALUE);
	}	

	/**
	 * Returns the stored user nmae.
	 * 
	 * @return the stored user nmae.
	 */
	public static String getUserName()
	{
		return getSharedPreference(USER_NAME_KEY, EMPTY_STRING_DEFAULT_VALUE);
	}
	
	/**
	 * Returns the stored video protocol version.
	 * 
	 * @return the stored video protocol version.
	 */
	public static int getVideoProtocolVersion()
	{
		return getSharedPreference(VIDEO_PROTOCOL_VERSION, VIDEO_PROTOCOL_VERSION_DEFAULT_VALUE);
	}
	
	/**
	 * Increments the stored free join attempt count.
	 */
	public static void incrementFreeJoinAttemptCount()
	{
		// Read-then-write with no synchronization, so concurrent callers are not serialized here.
		// If the read fails it returns 0, so the stored count becomes 1. At Integer.MAX_VALUE the
		// addition wraps to Integer.MIN_VALUE.
		setSharedPreference(FREE_JOIN_ATTEMPT_COUNT, getFreeJoinAttemptCount() + 1);
	}

	/**
	 * Increments the stored free successful join count.
	 */
	public static void incrementFreeSuccessfulJoinCount() 
	{
		// Same read-then-write pattern as incrementFreeJoinAttemptCount.
		setSharedPreference(FREE_JOIN_SUCCESS_COUNT, getFreeJoinSuccessCount() + 1);
	}

	/**
	 * Increments the stored join attempt count.
	 */
	public static void incrementJoinAttemptCount() 
	{
		// Same read-then-write pattern as incrementFreeJoinAttemptCount.
		setSharedPreference(JOIN_ATTEMPT_COUNT, getJoinAttemptCount() + 1);
	}
	
	/**
	 * Increments the session count.
	 */
	public static void incrementSessionCount() 
	{
		// Same read-then-write pattern. This count is also the floor that syncJoinCounts applies
		// to the join counts.
		setSharedPreference(SESSION_COUNT, getSessionCount() + 1);
	}

	/**
	 * Increments the stored successful join count.
	 */
	public static void incrementSuccessfulJoinCount() {
		// Same read-then-write pattern as incrementFreeJoinAttemptCount.
		setSharedPreference(JOIN_SUCCESS_COUNT, getJoinSuccessCount() + 1);
	}

	/**
	 * Initializes the G2M preferences.
	 * 
	 * @param context The context with which to initialize.
	 */
	public static void init(Context context)
	{
		// If the shared preferences object doesn't exist...
		if(null == _sharedPreferences)
		{
			// ...store the application's preferences object.
			_sharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		}
		
		// Initialize the G2M crypto helper.
		_g2mCryptoHelper = new G2MCryptoHelper();
		
		// Sync up the session count and join attempt count now.
		syncJoinCounts();
		
		// If no secret key is found for the G2M shared preferences encryption...
		if(getG2MSharedPreferencesEncryptionKey().equals(EMPTY_STRING_DEFAULT_VALUE))
		{		
			// Get all the saved G2M shared preferences.
			Map<String, ?> g2mSharedPreferences = _sharedPreferences.getAll();
	
			// Clear out all the stored G2M shared preferences.
			_sharedPreferences.edit().clear().commit();
			
			// ...set the secret key for the G2M shared preferences encryption.
			setG2MSharedPreferencesEncryptionKey(encodeData(_g2mCryptoHelper.getSecretKey(SECRET_KEY_LENGTH)));
	
			// Iterate across all the G2M shared preferences.
			for(Entry<String, ?> entry : g2mSharedPreferences.entrySet())
			{
				// Set the shared preference.
				setSharedPreference(entry.getKey(), entry.getValue());	
			}
		}
	}
	
	/**
	 * Returns the isFirstInstall flag.
	 * @return Whether the app has just been installed.
	 */
	public static boolean isIsFirstInstall()
	{
		// true until resetIsFirstInstallFlag stores false, and also true whenever the read fails.
		return getSharedPreference(IS_FIRST_INSTALL_KEY, IS_FIRST_INSTALL_DEFAULT_VALUE);
	}
	
	
	/**
	 * Resets the flag of is first install. 
	 */
	public static void resetIsFirstInstallFlag()
	{
		// Stores false. No method in this class sets the flag back to true.
		setSharedPreference(IS_FIRST_INSTALL_KEY, false);
	}
	
	/**
	 * Stores the given G2M application crash count.
	 * 
	 * @param applicationCrashCount The G2M application crash count that will be stored.
	 */
	public static void setApplicationCrashCount(int applicationCrashCount)
	{
		setSharedPreference(APPLICATION_CRASH_COUNT, applicationCrashCount);
	}
	
	/**
	 * Stores the given authentication persistent state.
	 * 
	 * @param authPersistentState The authentication persistent state that will be stored.
	 */
	public static void setAuthPersistentState(byte[] authPersistentState)
	{
		// Create an object to store the authentication persistent state.
		String authPersistentStateString = null;
		
		// A null state is passed on to setSharedPreference as null, not as an encoded empty
		// string.
		if(null != authPersistentState)
		{
			// Store the authentication persistent state.
			authPersistentStateString = Base64.encodeToString(authPersistentState, Base64.DEFAULT);
		}
		
		// Set the authentication persistent state.
		setSharedPreference(AUTH_PERSISTENT_STATE, authPersistentStateString);
	}

	/**
	 * Stores the given camera source state.
	 * 
	 * @param cameraSharingState The camera source state that will be stored.
	 */
	public static void setCameraSharingState(boolean cameraSharingState)
	{
		setSharedPreference(CAMERA_SHARING_STATE, cameraSharingState);
	}

	/** 
	 * Sets the certificate type.
	 * 
	 * @param certificateType The certificate type.
	 */
	public static void setCertificateType(String certificateType) {
		// Stored as given; the string is not checked against CertType names.
		setSharedPreference(CERT_TYPE_KEY, certificateType);
	}
	
	/**
	 * Sets the default communication protocol version.
	 * 
	 * @param commProtocolVersion The default comminication protocol version.
	 */
	public static void setCommProtocolVersion(int commProtocolVersion) 
	{
		setSharedPreference(COMM_PROTOCOL_VERSION, commProtocolVersion);
	}
	
	/**
	 * Stores the given default broker.
	 * 
	 * @param broker The broker that will be stored.
	 */
	public static void setDefaultBroker(String broker) {
		setSharedPreference(DEFAULT_BROKER_KEY, broker);
	}
	
	/** 
	 * Sets the dialout service to use.
	 * 
	 * @param dialoutService The dialout service to use.
	 */
	public static void setDefaultDialoutService(String dialoutService)
	{
		setSharedPreference(DEFAULT_DIALOUT_SERVICE_KEY, dialoutService);
	}
	
	/**
	 * Sets the Global Auth URI to use.
	 * @param authPageURI - the URI to use for AuthPage
	 */
	public static void setDefaultGlobalAuthURI(String authPageURI)
	{
		setSharedPreference(DEFAULT_GLOBAL_AUTH_URI, authPageURI);
	}
	
	/** 
	 * Sets the Global meeting service to use.
	 * 
	 * @param uri The global meeting service url to use.
	 */
	public static void setDefaultGlobalMeetingService(String uri)
	{
		setSharedPreference(DEFAULT_GLOBAL_MEETING_SERVICE_KEY, uri);
	}
	
	/** 
	 * Sets the Global webinar service to use.
	 * 
	 * @param uri The global webinar service url to use.
	 */
	public static void setDefaultGlobalWebinarService(String uri)
	{
		setSharedPreference(DEFAULT_GLOBAL_WEBINAR_SERVICE_KEY, uri);
	}
	
	/** 
	 * Sets the labs survey to use.
	 */
	public static void setDefaultLabsSurvey(String labsSurveyURL)
	{
		setSharedPreference(DEFAULT_LABS_SURVEY_KEY, labsSurveyURL);
	}

	/** 
	 * Sets the logging service to use.
	 */
	public static void setDefaultLoggingService(String loggingUrl)
	{
		setSharedPreference(DEFAULT_LOGGING_SERVICE_KEY, loggingUrl);
	}
	
	/** 
	 * Sets the Mobile service to use.
	 */
	public static void setDefaultMobileService(String uri)
	{
		setSharedPreference(DEFAULT_MOBILE_SERVICE_KEY, uri);
	}


	/**
	 * Sets the default video service.
	 * 
	 * @param videoService The default video service to be stored.
	 */
	public static void setDefaultVideoService(String videoService) 
	{
		setSharedPreference(DEFAULT_VIDEO_SERVICE_KEY, videoService);
	}
	
	/** 
	 * Sets the tNPS Free survey Url.
	 */
	public static void setDefaulttNPSFreeSurvey(String tNPSFreeSurveyUrl)
	{
		setSharedPreference(DEFAULT_TNPS_FREE_SURVEY_KEY, tNPSFreeSurveyUrl);
	}

	/** 
	 * Sets the tNPS Pro Url  
	 */
	public static void setDefaulttNPSProSurvey(String tNPSProSurveyUrl)
	{
		setSharedPreference(DEFAULT_TNPS_PRO_SURVEY_KEY, tNPSProSurveyUrl);
	}

	/**
	 * Stores the given disable version check flag.
	 * 
	 * @param disableVersionCheck The disable version check flag that will be stored.
	 */
	public static void setDisableVersionCheck(boolean disableVersionCheck)
	{
		setSharedPreference(DEFAULT_DISABLE_VERSION_CHECK, disableVersionCheck);
	}

	/**
	 * Stores the given secret key for the G2M shared preferences encryption.
	 * 
	 * @param g2mSharedPreferencesEncryptionKey The secrete key for the G2M shared preferences encryption.
	 */
	private static void setG2MSharedPreferencesEncryptionKey(String g2mSharedPreferencesEncryptionKey)
	{
		// Start editing the shared preferences.
		Editor sharedPreferenceEditor = _sharedPreferences.edit();
		
		// Store the secret key for the G2M shared preferences encryption.
		sharedPreferenceEditor.putString(INITIAL_SCREEN_BUNDLE, g2mSharedPreferencesEncryptionKey);
			
		// Write and flush the changes in the shared preferences.
		sharedPreferenceEditor.commit();
	}

	/**
	 * Store the status of HD faces from SharedPreferences
	 * @param hdFacesEnabled
	 */
	public static void setHDFacesEnabled(boolean hdFacesEnabled)
	{
		setSharedPreference(HDFACES_ENABLED_KEY, hdFacesEnabled);
	}
	
	/**
	 * Stores the given last EP version check.
	 * 
	 * @param lastEpVersionCheck The last EP version check.
	 */
	public static void setLastEpVersionCheck(long lastEpVersionCheck)
	{
		setSharedPreference(LAST_EP_VERSION_CHECK, lastEpVersionCheck);
	}
	
	/**
	 * Stores the given leave reason.
	 * 
	 * @param leaveReason The leave reason to store.
	 */
	public static void setLeaveReason(String leaveReason)
	{
		// getLeaveReason resets this entry after reading it, so a stored reason is returned only
		// once.
		setSharedPreference(LEAVE_REASON, leaveReason);
	}
	
	/**
	 * Sets the logging level that will be sent to native.
	 * @param level
	 */
	public static void setLoggingLevel(String level)
	{
		setSharedPreference(LOGGING_LEVEL_KEY, level);
	}
	
	/**
	 * Sets the Meeting Id.
	 * 
	 * @param meetingId
	 */
	public static void setMeetingId(String meetingId)
	{
		setSharedPreference(MEETING_ID_KEY, meetingId);
	}
	
	/**
	 * Stores the given minimal meeting duration criterion.
	 * 
	 * @param minMeetingDurationCriterion The minimal meeting duration criterion that will be stored.
	 */
	public static void setMinMeetingDurationCriterion(int minMeetingDurationCriterion)
	{
		setSharedPreference(MIN_MEETING_DURATION, minMeetingDurationCriterion);
	}
	
	/**
	 * Stores the given minimal successful meeting criterion.
	 * 
	 * @param minSuccessfulMeetingCriterion The minimal successful meeting criterion that will be stored.
	 */
	public static void setMinSuccessfulMeetingCriterion(int minSuccessfulMeetingCriterion)
	{
		setSharedPreference(MIN_SUCCESSFUL_MEETING, minSuccessfulMeetingCriterion);
	}
	
	/**
	 * Sets if the user wants to mute their microphone on join.
	 * @param muteOnJoin
	 */
	public static void setMuteOnJoin(boolean muteOnJoin)
	{
		setSharedPreference(MUTE_ON_JOIN_KEY, muteOnJoin);
	}

	/**
	 * Sets whether the user wants to be notified before a session.
	 * @param isShowNotificationLocal
	 */
	public static void setNotifyBeforeSession(boolean isShowNotificationLocal)
	{
		setSharedPreference(NOTIFY_BEFORE_SESSION_KEY, isShowNotificationLocal);
	}

	/**
	 * Stores the organizer auth token.
	 *
	 */
	public static void setOrganizerAuthToken(String organizerAuthToken)
	{
		setSharedPreference(ORGANIZER_AUTH_TOKEN_KEY, organizerAuthToken);
	}
	
	/**
	 * Sets the Native Build version of organizer apk
	 * 
	 */
	public static void setOrganizerBuildVersion(int organizerBuildVersion)
	{
		setSharedPreference(ORGANIZER_NATIVE_BUILD_VERSION, organizerBuildVersion);
	}
	
	/**
	 * Stores the organizer email.
	 * 
	 */
	public static void setOrganizerEmail(String organizerEmail)
	{
		setSharedPreference(ORGANIZER_EMAIL_KEY, organizerEmail);
	}
	
	/**
	 * Marks the organizer help bubbles as seen.
	 */
	public static void setOrganizerHelpBubbleSeen()
	{
		// Only ever stores true; this class has no method that clears the flag.
		setSharedPreference(ORGANIZER_HELP_BUBBLE_SEEN, true);
	}
	
	/**
	 * Stores the organizer password.
	 * 
	 */
	public static void setOrganizerPassword(String organizerPassword)
	{
		// Written under DEFAULT_AUDIO_PADDING, the same key getOrganizerPassword reads.
		setSharedPreference(DEFAULT_AUDIO_PADDING, organizerPassword);
	}
	/**
	 * Stores the given rate interval criterion.
	 * 
	 * @param rateIntervalCriterion The rate interval criterion that will be stored.
	 */
	public static void setRateIntervalCriterion(int rateIntervalCriterion)
	{
		setSharedPreference(RATE_INTERVAL, rateIntervalCriterion);
	}

	/**
	 * Stores the given selected environment
	 * 
	 * @param environment the environment that will be stored.
	 */
	public static void setSelectedEnvironment(String environment) {
		// Stored as given; the string is not checked against Environment names.
		setSharedPreference(SELECTED_ENVIRONMENT, environment);
	}
	
	/**
	 * Stores the given key and object as a shared preference.
	 * 
	 * @param key The key of the object that will be stored.
	 * @param object The object that will be stored.
	 */
	private static <T> void setSharedPreference(String key, T object)
	{		
		// This write mirrors the read in getSharedPreference. The entry name is the encrypted key
		// and the entry value is the encrypted object, both made with the same stored secret. A
		// value can be read back only if encrypting the same key again gives the same name. On any
		// exception nothing is written and the caller is not told. commit() writes synchronously
		// on the calling thread.
		try
		{
			// Create a new editor to edit the shared preferences.
			Editor sharedPreferencesEditor = _sharedPreferences.edit();
			
			// Get the secret key for encryption.
			byte[] g2mSharedPreferencesEncryptionKey = decodeData(getG2MSharedPreferencesEncryptionKey());
	
			// Encrypt the key.
			key = encodeData(_g2mCryptoHelper.encrypt(key, g2mSharedPreferencesEncryptionKey));
			
			// Encrypt and store the object.
			sharedPreferencesEditor.putString(
					key, encodeData(_g2mCryptoHelper.encrypt(object, g2mSharedPreferencesEncryptionKey)));
				
			// Write and flush the changes in the shared preferences.
			sharedPreferencesEditor.commit();
		}
		catch (IOException ioException)
		{
			// Log the IOException.
			Log.error("G2MSharedPreferences :: IOException in setSharedPreference()", ioException);
		}		
		catch (NoSuchAlgorithmException noSuchAlgorithmException) 
		{
			// Log the NoSuchAlgorithmException.
			Log.error("G2MSharedPreferences :: NoSuchAlgorithmException in setSharedPreference()", noSuchAlgorithmException);
		}
		catch (NoSuchPaddingException noSuchPaddingException) 
		{
			// Log the NoSuchPaddingException.
			Log.error("G2MSharedPreferences :: NoSuchPaddingException in setSharedPreference()", noSuchPaddingException);
		}
		catch (InvalidKeyException invalidKeyException) 
		{
			// Log the InvalidKeyException.
			Log.error("G2MSharedPreferences :: InvalidKeyException in setSharedPreference()", invalidKeyException);
		}
		catch (IllegalBlockSizeException illegalBlockSizeException) 
		{
			// Log the IllegalBlockSizeException.
			Log.error("G2MSharedPreferences :: IllegalBlockSizeException in setSharedPreference()", illegalBlockSizeException);
		}
		catch (BadPaddingException badPaddingException) 
		{
			// Log the BadPaddingException.
			Log.error("G2MSharedPreferences :: BadPaddingException in setSharedPreference()", badPaddingException);
		}
		catch(Exception exception)
		{
			// Log the Exception.
			Log.error("G2MSharedPreferences :: Exception in setSharedPreference()", exception);
		}
	}
	
	/**
	 * Stores the given rate application flag.
	 * 
	 * @param showRateApplication The rate application flag that will be stored.
	 */
	public static void setShowRateApplication(boolean showRateApplication)
	{
		setSharedPreference(SHOW_RATE_APPLICATION, showRateApplication);
	}
	
	/**
	 * Stores whether to show the V2 upgrade message.
	 * 
	 * @param showV2Message The flag for whether to show the V2 upgrade message.
	 */
	public static void setShowV2Message(boolean showV2Message)
	{
		setSharedPreference(SHOW_V2_MESSAGE, showV2Message);
	}
	
	/**
	 * Stores the given successful meeting count.
	 * 
	 * @param successfulMeetingCount The successful meeting count that will be stored.
	 */	
	public static void setSuccessfulMeetingCount(int successfulMeetingCount)
	{
		setSharedPreference(SUCCESSFUL_MEETING_COUNT, successfulMeetingCount);
	}
	
    /**
     * Sets the default call-type value.
     * @param useVOIP
     */
    public static void setUseVoIP(boolean useVOIP)
    {
    	setSharedPreference(USE_VOIP_KEY, useVOIP);
    };


	/**
	 * Stores the user's email
	 * 
	 * @param userEmail String value of the user's email.
	 */
	public static void setUserEmail(String userEmail)
	{
		setSharedPreference(USER_EMAIL_KEY, userEmail);
	}

	/**
	 * Stores the user's name
	 * 
	 * @param userName String value of the user's name.
	 */
	public static void setUserName(String userName)
	{
		setSharedPreference(USER_NAME_KEY, userName);
	}	
	
	/**
	 * Stores the given default video protocol version.
	 * 
	 * @param videoProtocolVersion The default video protocol version.
	 */
	public static void setVideoProtocolVersion(int videoProtocolVersion)
	{
		setSharedPreference(VIDEO_PROTOCOL_VERSION, videoProtocolVersion);
	}
	
	/**
	 * Gets whether to show the V2 upgrade message.
	 * 
	 * @return true if should show the V2 upgrade message; false otherwise.
	 */
	public static boolean showV2Message() 
	{
		return getSharedPreference(SHOW_V2_MESSAGE, SHOW_V2_MESSAGE_DEFAULT_STATE);
	}
	
	/**
	 * Syncs up the session count and the join count.
	 */
	private static void syncJoinCounts()
	{
		// Get the currently stored session count and if the appropriate join 
		// counts are less than that, bump them up.
		int sessionCount = getSessionCount();
		// Raises the join attempt count to the session count when it is lower, so after init
		// attempts are never below sessions. For example, with sessions 5 and attempts 3, attempts
		// become 5; with attempts 7, they stay 7.
		if (getJoinAttemptCount() < sessionCount){
			setSharedPreference(JOIN_ATTEMPT_COUNT, sessionCount);
		}
		// Same rule for successful joins: with sessions 5 and successes 2, successes become 5.
		if (getJoinSuccessCount() < sessionCount)
		{
			// The raised value goes through the normal encrypted write, so a failing write leaves
			// the old count in place.
			setSharedPreference(JOIN_SUCCESS_COUNT, sessionCount);
		}
	}
}
