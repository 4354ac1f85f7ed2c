/*
 * Keeps the user's name, email, meeting ID, broker URL and two join options in one private
 * SharedPreferences file, through static getters and setters with a fixed key and default for
 * each. init must be called with a Context before any other method; until then every getter and
 * setter throws a plain Exception. Each setter writes its single key and commits it at once, so
 * the matching getter reads the new value back.
 */
package com.seltaren.android.gotomeeting;

import android.content.Context;
import android.content.SharedPreferences;

/*
 * This class is used to store and retrieve simple primitive types
 * such as name, email address, and meeting ID.
 */
public class G2MSharedPreferences
{
    /**
     * These key strings are what is stored on the device, so renaming one makes earlier saved
     * values unreachable and its getter falls back to the default; the email is kept under the key
     * EMAIL_NAME.
     */
    private static final String USER_NAME_KEY = "USER_NAME";
    private static final String USER_NAME_DEFAULT_VALUE = "";

    private static final String USER_EMAIL_KEY = "EMAIL_NAME";
    private static final String USER_EMAIL_DEFAULT_VALUE = "";

    private static final String MEETING_ID_KEY = "MEETING_ID";
    private static final String MEETING_ID_DEFAULT_VALUE = "";

    private static final String BROKER_URL_KEY = "BROKER_URL";
    private static final String BROKER_URL_DEFAULT_VALUE = "";

    private static final String MUTE_ON_JOIN_KEY = "MUTE_ON_JOIN";
    private static final boolean MUTE_ON_JOIN_DEFAULT_VALUE = false;

    private static final String VIEW_SHARED_SCREEN_KEY = "VIEW_SHARED_SCREEN";
    /**
     * Unlike the other settings, this one returns true until a false value is saved.
     */
    private static final boolean VIEW_SHARED_SCREEN_DEFAULT_VALUE = true;

    private static final String PREFERENCE_NAME = "G2MPreferences";

    /**
     * Shared by every method for the life of the process; null until init runs, which is what each
     * method's guard tests.
     */
    private static SharedPreferences _sharedPreferences = null;

    /**
     * Only the first call opens the file; later calls, even with another Context, keep the
     * instance already held, so init may be called again from each activity.
     */
    public static void init(Context context)
    {
        if (_sharedPreferences == null)
            _sharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static String getUserName() throws Exception
    {
        // The guard turns a missing init into a checked Exception with a fixed message instead of
        // a NullPointerException on the field below.
        if (_sharedPreferences == null)
            throw new Exception("SharedPreferences not initialized.");

        return _sharedPreferences.getString(USER_NAME_KEY, USER_NAME_DEFAULT_VALUE);
    }

    public static String getUserEmail() throws Exception
    {
        if (_sharedPreferences == null)
            throw new Exception("SharedPreferences not initialized.");

        return _sharedPreferences.getString(USER_EMAIL_KEY, USER_EMAIL_DEFAULT_VALUE);
    }

    public static String getMeetingID() throws Exception
    {
        if (_sharedPreferences == null)
            throw new Exception("SharedPreferences not initialized.");

        return _sharedPreferences.getString(MEETING_ID_KEY, MEETING_ID_DEFAULT_VALUE);
    }

    public static String getBrokerUrl() throws Exception
    {
        if (_sharedPreferences == null)
            throw new Exception("SharedPreferences not initialized.");

        return _sharedPreferences.getString(BROKER_URL_KEY, BROKER_URL_DEFAULT_VALUE);
    }

    public static boolean getMuteOnJoin() throws Exception
    {
        if (_sharedPreferences == null)
            throw new Exception("SharedPreferences not initialized.");

        return _sharedPreferences.getBoolean(MUTE_ON_JOIN_KEY, MUTE_ON_JOIN_DEFAULT_VALUE);
    }

    public static boolean getViewSharedScreen() throws Exception
    {
        if (_sharedPreferences == null)
            throw new Exception("SharedPreferences not initialized.");

        return _sharedPreferences.getBoolean(VIEW_SHARED_SCREEN_KEY, VIEW_SHARED_SCREEN_DEFAULT_VALUE);
    }

    public static void setUserName(String userName) throws Exception
    {
        if (_sharedPreferences == null)
            throw new Exception("SharedPreferences not initialized.");

        // A new editor per call means each setter commits only its own key; passing a null string
        // to putString removes the key, so the getter then returns the empty default.
        SharedPreferences.Editor _editor = _sharedPreferences.edit();
        _editor.putString(USER_NAME_KEY, userName);
        _editor.commit();
    }

    public static void setUserEmail(String userEmail) throws Exception
    {
        if (_sharedPreferences == null)
            throw new Exception("SharedPreferences not initialized.");

        SharedPreferences.Editor _editor = _sharedPreferences.edit();
        _editor.putString(USER_EMAIL_KEY, userEmail);
        _editor.commit();
    }

    public static void setMeetingId(String meetingId) throws Exception
    {
        if (_sharedPreferences == null)
            throw new Exception("SharedPreferences not initialized.");

        SharedPreferences.Editor _editor = _sharedPreferences.edit();
        _editor.putString(MEETING_ID_KEY, meetingId);
        _editor.commit();
    }

    public static void setBrokerUrl(String brokerUrl) throws Exception
    {
        if (_sharedPreferences == null)
            throw new Exception("SharedPreferences not initialized.");

        SharedPreferences.Editor _editor = _sharedPreferences.edit();
        _editor.putString(BROKER_URL_KEY, brokerUrl);
        _editor.commit();
    }

    public static void setMuteOnJoin(boolean muteOnJoin) throws Exception
    {
        if (_sharedPreferences == null)
            throw new Exception("SharedPreferences not initialized.");

        SharedPreferences.Editor _editor = _sharedPreferences.edit();
        _editor.putBoolean(MUTE_ON_JOIN_KEY, muteOnJoin);
        _editor.commit();
    }

    public static void setViewSharedScreen(boolean screenShared) throws Exception
    {
        if (_sharedPreferences == null)
            throw new Exception("SharedPreferences not initialized.");

        SharedPreferences.Editor _editor = _sharedPreferences.edit();
        _editor.putBoolean(VIEW_SHARED_SCREEN_KEY, screenShared);
        _editor.commit();
    }
}
