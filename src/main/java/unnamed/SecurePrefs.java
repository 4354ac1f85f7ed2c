/*
 * Stores app settings in a private SharedPreferences file, encrypting both each setting's name and
 * its value with a key that is generated on first use and kept in the same file. init must run
 * before anything else: it opens the file once, creates the CryptoHelper and, on first use,
 * rewrites any existing entries in encrypted form. Each typed getter and setter pair hands a fixed
 * name to getEncrypted or putEncrypted, which encrypt through CryptoHelper and Base64-encode the
 * bytes so they fit in string preferences. Reads fall back to a per-setting default whenever the
 * entry is missing or any step fails.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class SecurePrefs {

   /**
    * Opened once by init and shared by every accessor; it stays null until init runs.
    */
   private static SharedPreferences sharedPreferences;
   /**
    * Replaced on every init call and used for every encryption and decryption.
    */
   private static CryptoHelper crypter;
   /**
    * Preference name under which the Base64 key is stored as a plain entry; every other entry is
    * stored under an encrypted name.
    */
   private static final String APPLICATION_PREFERENCES_KEY_PREFIX = "s9mTbJTCfhUdLqT98vOUuYQrXd2w2LvQRTKjaptvx02=";
   
   /**
    * These names pass through encryption before they become preference names, so the file holds
    * their encrypted forms. Each name must keep one value type across its getter and setter.
    */
   private static final String INITIAL_VIEW = "INITIAL_VIEW";
   private static final String MEETING_ID = "MEETING_ID";
   private static final String COMM_PROTOCOL_VERSION = "COMM_PROTOCOL_VERSION";
   private static final String VIDEO_PROTOCOL_VERSION = "VIDEO_PROTOCOL_VERSION";

   private static final String ORGANIZER_NATIVE_BUILD_VERSION = "ORGANIZER_NATIVE_BUILD_VERSION";
   
   private static final String VOIP_DEFAULT = "VOIP_DEFAULT";
   private static final String ORGANIZER_HELP_BUBBLE_SEEN = "ORGANIZER_HELP_BUBBLE_SEEN";

   private static final String DEFAULT_BROKER = "DEFAULT_BROKER";
   private static final String DEFAULT_GLOBAL_AUTH = "DEFAULT_GLOBAL_AUTH";
   private static final String DEFAULT_GLOBAL_MEETING_SERVICE_KEY = "DEFAULT_GLOBAL_MEETING_SERVICE_KEY";
   private static final String DEFAULT_GLOBAL_WEBINAR_SERVICE_KEY = "DEFAULT_GLOBAL_WEBINAR_SERVICE_KEY";
   private static final String DEFAULT_MOBILE_SERVICE_KEY = "DEFAULT_MOBILE_SERVICE_KEY";
   private static final String DEFAULT_VIDEO_SERVICE_KEY = "DEFAULT_VIDEO_SERVICE_KEY";
   private static final String SELECTED_ENVIRONMENT = "SELECTED_ENVIRONMENT";
   private static final String DEFAULT_DISABLE_VERSION_CHECK = "DEFAULT_DISABLE_VERSION_CHECK";

   private static final String LOGGING_LEVEL = "LOGGING_LEVEL";
   private static final String CERT_TYPE = "CERT_TYPE";  

   private static final String EMAIL_NAME = "EMAIL_NAME";
   private static final String USER_NAME = "USER_NAME";
   private static final String MUTE_ON_JOIN = "MUTE_ON_JOIN";
   private static final String ORGANIZER_AUTH_TOKEN = "ORGANIZER_AUTH_TOKEN";
   private static final String ORGANIZER_EMAIL_NAME = "ORGANIZER_EMAIL_NAME";
   private static final String AUDIO_PADDING = "AUDIO_PADDING";

   private static final String SUCCESSFUL_MEETING_COUNT = "SUCCESSFUL_MEETING_COUNT";
   private static final String APPLICATION_CRASH_COUNT = "APPLICATION_CRASH_COUNT";
   private static final String RATE_APPLICATION = "RATE_APPLICATION";
   private static final String RATE_INTERVAL = "RATE_INTERVAL";
   private static final String MIN_SUCCESSFUL_MEETING = "MIN_SUCCESSFUL_MEETING";
   private static final String MIN_MEETING_DURATION = "MIN_MEETING_DURATION";
   
   /**
    * Evaluates to "LIVE", because ServerMode keeps the default enum toString. It is the CERT_TYPE
    * default.
    */
   private static final String defaultCertType = ServerMode.LIVE.toString();
   public enum ServerMode {

      LIVE, TEST, TRUST_ALL;

      /**
       * Returns the constant names in declaration order: LIVE, TEST, TRUST_ALL.
       */
      public static String[] getNames() {
         String[] names = new String[ServerMode.values().length];
         int i = 0;
         for (ServerMode cert : ServerMode.values()) {
            names[i++] = cert.toString();
         }
         return names;
      }
   }
   public enum Environment {

      Live, GlobalED1, GlobalRC1, i2, i3, i5, qa3, Stage, GlobalStage;
      
      /**
       * Builds the names the same way as ServerMode.getNames: a nine-element array from "Live" to
       * "GlobalStage", in declaration order.
       */
      public static String[] getNames() {
         String[] names = new String[Environment.values().length];
         int i = 0;
         for (Environment e : Environment.values()) {
            names[i++] = e.toString();
         }
         return names;
      }
   }
   
   /**
    * Must run before any getter or setter. Before it, those calls hit a null SharedPreferences,
    * which the catch-all blocks absorb, so reads return their defaults and writes store nothing. A
    * second call keeps the existing SharedPreferences but builds a new CryptoHelper.
    */
   public static void init(Context context) {
      
      
      if(sharedPreferences == null){
         // must pass in context to create
         sharedPreferences = context.getSharedPreferences("G2MPreferences", Context.MODE_PRIVATE);
      }
      crypter = new CryptoHelper();
         
      // On first use, generate a key and re-store all existing entries encrypted
      if (getStoredKey().equals("")) {
         // The snapshot is taken before clearing, so the old entries survive the clear and can be
         // written back.
         Map<String, ?> results = sharedPreferences.getAll();
         // Clearing must come before putStoredKey, or it would wipe the new key. commit writes
         // synchronously, so the clear is done before the next step.
         sharedPreferences.edit().clear().commit();
         // The key is stored before the loop because putEncrypted reads it back from storage for
         // each entry.
         putStoredKey(encodeBase64(crypter.generateKeyBytes()));
         
         for (Map.Entry<String,?> entry : results.entrySet()) {
            // Each old value goes in as the object getAll returned, such as a String, Integer or
            // Boolean, under its encrypted name.
            putEncrypted(entry.getKey(), entry.getValue());
         }
      }      
   }
   
   /**
    * Returns the Base64 key string, or the empty default when no key has been stored yet; init
    * treats that default as first use.
    */
   private static String getStoredKey(){   
      return sharedPreferences.getString(APPLICATION_PREFERENCES_KEY_PREFIX, "");
   }
   
   /**
    * Writes the key under its fixed name without encryption; it is the only write here that
    * bypasses putEncrypted.
    */
   private static void putStoredKey(String key) {
      SharedPreferences.Editor edit = sharedPreferences.edit();
      edit.putString(APPLICATION_PREFERENCES_KEY_PREFIX, key);
      edit.commit();
   }

   /**
    * A constant, not read from storage.
    */
   public static int getSchemaVersion() {
      return 1;
   }
    
   /**
    * Like every getter below, it returns its default, here 0, when the entry is missing or cannot
    * be decrypted.
    */
   public static int getInitialView() {
      return getEncrypted(INITIAL_VIEW, 0);
   }

   public static void setInitialView(int initialView) {
      putEncrypted(INITIAL_VIEW, initialView);
   }
   
   public static String getMeetingId() {
      return getEncrypted(MEETING_ID, "");
   }

   public static void setMeetingId(String meetingId) {
      putEncrypted(MEETING_ID, meetingId);
   }

    public static int getCommProtocolVersion() {
        return getEncrypted(COMM_PROTOCOL_VERSION, 0x12);
    }

    public static void setCommProtocolVersion(int commProtocolVersion) {
        putEncrypted(COMM_PROTOCOL_VERSION, commProtocolVersion);
    }

    public static int getVideoProtocolVersion() {
        return getEncrypted(VIDEO_PROTOCOL_VERSION, 0x01);
    }

    public static void setVideoProtocolVersion(int videoProtocolVersion) {
        putEncrypted(VIDEO_PROTOCOL_VERSION, videoProtocolVersion);
    }

   public static int getOrganizerNativeBuildVersion() {
      return getEncrypted(ORGANIZER_NATIVE_BUILD_VERSION, -100);
   }
   
   public static void setOrganizerNativeBuildVersion(int organizerNativeBuildVersion) {
      putEncrypted(ORGANIZER_NATIVE_BUILD_VERSION, organizerNativeBuildVersion);
   }       
   
   public static String getUserName() {
		return getEncrypted(USER_NAME, "");
	}

	public static void setUserName(String userName) {
		putEncrypted(USER_NAME, userName);
	}

	public static String getEmailName() {
		return getEncrypted(EMAIL_NAME, "");
	}

	public static void setEmailName(String emailName) {
		putEncrypted(EMAIL_NAME, emailName);
	}
	
	/**
	 * The default is true, so this reads true until a value is stored.
	 */
	public static boolean isMuteOnJoin() {
	   return getEncrypted(MUTE_ON_JOIN, true);
	}
	
	public static void setMuteOnJoin(boolean muteOnJoin) {
		putEncrypted(MUTE_ON_JOIN, muteOnJoin);
	}

   public static String getOrganizerAuthToken() {
      return getEncrypted(ORGANIZER_AUTH_TOKEN, "");
   }

   public static void setOrganizerAuthToken(String authToken) {
      putEncrypted(ORGANIZER_AUTH_TOKEN, authToken);
   }
   
   public static String getOrganizerEmailName() {
       return getEncrypted(ORGANIZER_EMAIL_NAME, "");
    }

    public static void setOrganizerEmailName(String emailName) {
       putEncrypted(ORGANIZER_EMAIL_NAME, emailName);
    }

    public static String getAudioPadding() {
       return getEncrypted(AUDIO_PADDING, "");
    }

    public static void setAudioPadding(String padding) {
       putEncrypted(AUDIO_PADDING, padding);
    }
	
	public static boolean isDefaultDisableVersionCheck() {
		return getEncrypted(DEFAULT_DISABLE_VERSION_CHECK, false);
	}
	
	public static void setDefaultDisableVersionCheck(boolean disableVersionCheck) {
		putEncrypted(DEFAULT_DISABLE_VERSION_CHECK, disableVersionCheck);
	}

	public static String getLoggingLevel() {
		return getEncrypted(LOGGING_LEVEL, "");
	}

	public static void setLoggingLevel(String loggingLevel) {
		putEncrypted(LOGGING_LEVEL, loggingLevel);
	}

	/**
	 * Falls back to "LIVE" through defaultCertType. The setter stores any string without checking
	 * it against ServerMode.
	 */
	public static String getCertType() {
		return getEncrypted(CERT_TYPE, defaultCertType);
	}

	public static void setCertType(String certType) {
		putEncrypted(CERT_TYPE, certType);
	}

	/**
	 * Defaults to "Live". setSelectedEnvironment stores any string without checking it against
	 * Environment.
	 */
	public static String getSelectedEnvironment() {
		return getEncrypted(SELECTED_ENVIRONMENT, Environment.Live.toString());
	}

	public static void setSelectedEnvironment(String selectedEnvironment) {
		putEncrypted(SELECTED_ENVIRONMENT, selectedEnvironment);
	}
	
	/**
	 * UrlConfig.getInstance() runs on every read, even when a stored value exists, because the
	 * default argument is evaluated before getEncrypted is called. The same holds for the other
	 * UrlConfig-backed getters below.
	 */
	public static String getDefaultBroker() {
		return getEncrypted(DEFAULT_BROKER, UrlConfig.getInstance().getDefaultBroker());
	}

	public static void setDefaultBroker(String defaultBroker) {
		putEncrypted(DEFAULT_BROKER, defaultBroker);
	}

	public static String getDefaultGlobalAuth() {
		return getEncrypted(DEFAULT_GLOBAL_AUTH, UrlConfig.getInstance().getDefaultGlobalAuth());
	}

	public static void setDefaultGlobalAuth(String defaultGlobalAuth) {
		putEncrypted(DEFAULT_GLOBAL_AUTH, defaultGlobalAuth);
	}

	public static String getDefaultGlobalMeetingServiceKey() {
		return getEncrypted(DEFAULT_GLOBAL_MEETING_SERVICE_KEY, UrlConfig.getInstance().getDefaultGlobalMeetingServiceKey());
	}

	public static void setDefaultGlobalMeetingServiceKey(String defaultGlobalMeetingServiceKey) {
		putEncrypted(DEFAULT_GLOBAL_MEETING_SERVICE_KEY, defaultGlobalMeetingServiceKey);
	}

	public static String getDefaultGlobalWebinarServiceKey() {
		return getEncrypted(DEFAULT_GLOBAL_WEBINAR_SERVICE_KEY, UrlConfig.getInstance().getDefaultGlobalWebinarServiceKey());
	}

	public static void setDefaultGlobalWebinarServiceKey(String defaultGlobalWebinarServiceKey) {
		putEncrypted(DEFAULT_GLOBAL_WEBINAR_SERVICE_KEY, defaultGlobalWebinarServiceKey);
	}

	public static String getDefaultMobileServiceKey() {
		return getEncrypted(DEFAULT_MOBILE_SERVICE_KEY, UrlConfig.getInstance().getDefaultMobileServiceKey());
	}

	public static void setDefaultMobileServiceKey(String defaultMobileServiceKey) {
		putEncrypted(DEFAULT_MOBILE_SERVICE_KEY, defaultMobileServiceKey);
	}

	public static String getDefaultVideoServiceKey() {
		return getEncrypted(DEFAULT_VIDEO_SERVICE_KEY, UrlConfig.getInstance().getDefaultVideoServiceKey());
	}

	public static void setDefaultVideoServiceKey(String defaultVideoServiceKey) {
		putEncrypted(DEFAULT_VIDEO_SERVICE_KEY, defaultVideoServiceKey);
	}

	public static boolean isOrganizerHelpBubbleSeen() {
		return getEncrypted(ORGANIZER_HELP_BUBBLE_SEEN, false);
	}

	/**
	 * No method here writes false for this flag.
	 */
	public static void markOrganizerHelpBubbleSeen() {
		putEncrypted(ORGANIZER_HELP_BUBBLE_SEEN, true);
	}

	public static boolean isVoipDefault() {
		return getEncrypted(VOIP_DEFAULT, true);
	}

	public static void setVoipDefault(boolean voipDefault) {
		putEncrypted(VOIP_DEFAULT, voipDefault);
	}

   public static int getSuccessfulMeetingCount() {
      return getEncrypted(SUCCESSFUL_MEETING_COUNT, 0);
   }

   public static void setSuccessfulMeetingCount(int successfulMeetingCount) {
      putEncrypted(SUCCESSFUL_MEETING_COUNT, successfulMeetingCount);
   }

   public static int getApplicationCrashCount() {
      return getEncrypted(APPLICATION_CRASH_COUNT, 0);
   }

   public static void setApplicationCrashCount(int applicationCrashCount) {
      putEncrypted(APPLICATION_CRASH_COUNT, applicationCrashCount);
   }

   public static boolean isRateApplication() {
      return getEncrypted(RATE_APPLICATION, true);
   }

   public static void setRateApplication(boolean rateApplication) {
      putEncrypted(RATE_APPLICATION, rateApplication);
   }
   
   public static int getRateInterval() {
     return getEncrypted(RATE_INTERVAL, 20);
   }

  public static void setRateInterval(int rateInterval) {
     putEncrypted(RATE_INTERVAL, rateInterval);
  }

  public static int getMinSuccessfulMeeting() {
     return getEncrypted(MIN_SUCCESSFUL_MEETING, 3);
  }

  public static void setMinSuccessfulMeeting(int minSuccessfulMeeting) {
     putEncrypted(MIN_SUCCESSFUL_MEETING, minSuccessfulMeeting);
  }
  
  public static int getMinMeetingDuration() {
     return getEncrypted(MIN_MEETING_DURATION, 10);
  }

  public static void setMinMeetingDuration(int minMeetingDuration) {
     putEncrypted(MIN_MEETING_DURATION, minMeetingDuration);
  }
   
	/**
	 * Encrypts the setting name and the value separately with the stored key, Base64-encodes each
	 * and writes them as one string entry. A later write for the same name replaces the earlier
	 * one only if encrypting that name yields the same bytes each time. Any exception, including
	 * one from a null SharedPreferences before init, is logged and the write is skipped.
	 */
	private static <T> void putEncrypted(String key, T value) {
		try {
		   SharedPreferences.Editor edit = sharedPreferences.edit();
		   // The key is read from storage on every call, not cached.
		   byte[] passwordBytes = decodeBase64(getStoredKey()); 
		   edit.putString(encodeBase64(crypter.encrypt(key, passwordBytes)), 
		                  encodeBase64(crypter.encrypt(value, passwordBytes)));
		   edit.commit();
	   } 
	   catch (IOException e) {
	      Log2.error("G2MSharedPreferences :: IOException in setSharedPreference()", e);
	   } catch (NoSuchAlgorithmException e) {
         Log2.error("G2MSharedPreferences :: NoSuchAlgorithmException in setSharedPreference()", e);
      } catch (NoSuchPaddingException e) {
         Log2.error("G2MSharedPreferences :: NoSuchPaddingException in setSharedPreference()", e);
      } catch (InvalidKeyException e) {
         Log2.error("G2MSharedPreferences :: InvalidKeyException in setSharedPreference()", e);
      } catch (IllegalBlockSizeException e) {
         Log2.error("G2MSharedPreferences :: IllegalBlockSizeException in setSharedPreference()", e);
      } catch (BadPaddingException e) {
         Log2.error("G2MSharedPreferences :: BadPaddingException in setSharedPreference()", e);
	   } catch (Exception e) {
         // The final catch also takes runtime exceptions such as NullPointerException, so no
         // Exception leaves this method.
         Log2.error("G2MSharedPreferences :: Exception in setSharedPreference()", e);	      
	   }
	}
	
	/**
	 * Finds the entry by encrypting the name exactly as putEncrypted did, then decrypts the stored
	 * value. The cast is unchecked, so a stored value of another type is not caught here; it
	 * surfaces as ClassCastException in the typed getter. Example: getInitialView asks for
	 * INITIAL_VIEW with default 0. With no entry, getString returns null, decodeBase64 passes the
	 * null on, and decrypt either returns null or throws, so 0 comes back.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T getEncrypted(String key, T defaultValue) {
	   // Reassigned only after decrypt returns, so any exception leaves the default in place.
	   T returnValue = defaultValue;
	   
	   try {
         byte[] passwordBytes = decodeBase64(getStoredKey());
         String encodedEncryptedKey = encodeBase64(crypter.encrypt(key, passwordBytes));
         // This is null when no entry exists under the encrypted name, and decodeBase64 passes
         // that null through rather than failing.
         byte[] encodedEncryptedValue = decodeBase64(sharedPreferences.getString(encodedEncryptedKey, null));
            
         returnValue = (T) crypter.decrypt(encodedEncryptedValue, passwordBytes);
         
         // Catches a null result from decrypt, so the int and boolean getters, whose literal
         // defaults are non-null, never unbox null.
         if (returnValue == null) {
            returnValue = defaultValue;
         }
            
      } catch (IOException e) {
         Log2.error("G2MSharedPreferences :: IOException in getSharedPreference()", e);
      } catch (NoSuchAlgorithmException e) {
         Log2.error("G2MSharedPreferences :: NoSuchAlgorithmException in getSharedPreference()", e);
      } catch (NoSuchPaddingException e) {
         Log2.error("G2MSharedPreferences :: NoSuchPaddingException in getSharedPreference()", e);
      } catch (InvalidKeyException e) {
         Log2.error("G2MSharedPreferences :: InvalidKeyException in getSharedPreference()", e);
      } catch (IllegalBlockSizeException e) {
         Log2.error("G2MSharedPreferences :: IllegalBlockSizeException in getSharedPreference()", e);
      } catch (BadPaddingException e) {
         Log2.error("G2MSharedPreferences :: BadPaddingException in getSharedPreference()", e);
      } catch (Exception e) {
         Log2.error("G2MSharedPreferences :: Exception in getSharedPreference()", e);
      }
	   
	   return returnValue;
	}
	
	private static byte[] decodeBase64(String str) {
      // NO_WRAP matches encodeBase64; null in gives null out.
      return str == null ? null : Base64.decode(str, Base64.NO_WRAP);
   }
	
	private static String encodeBase64(byte[] bytes) {
      // NO_WRAP keeps each encoded name and value on a single line, with no embedded newlines.
      return bytes == null ? null : Base64.encodeToString(bytes, Base64.NO_WRAP);
   }
}
