/*
 * Persists the five UTM campaign fields of an install referrer in a private preference file and
 * reads them back one at a time; each getter returns an empty string until setReferrer has stored
 * a value for its key.
 */
package com.seltaren.universal.helpers.preferences;

import android.content.SharedPreferences;

import com.seltaren.universal.miscellaneous.ApplicationModel;

public class InstallReferrerSharedPreferences
{
    private static final String PREFERENCE_NAME = "com.seltaren.android.gotomeeting.InstallReferrerSharedPreferences";
    
    public static String getReferrerCampaign() {
        return getSharedPreferences().getString("utm_campaign", "");
    }
    
    public static String getReferrerContent() {
        return getSharedPreferences().getString("utm_content", "");
    }
    
    public static String getReferrerMedium() {
        return getSharedPreferences().getString("utm_medium", "");
    }
    
    public static String getReferrerSource() {
        return getSharedPreferences().getString("utm_source", "");
    }
    
    public static String getReferrerTerm() {
        return getSharedPreferences().getString("utm_term", "");
    }
    
    private static SharedPreferences getSharedPreferences() {
        // Mode 0 is Context.MODE_PRIVATE, and the file is looked up again on every call.
        return ApplicationModel.getInstance().getContext().getSharedPreferences("com.seltaren.android.gotomeeting.InstallReferrerSharedPreferences", 0);
    }
    
    public static void setReferrer(final String source, final String medium, final String term, final String content, final String campaign) {
        // All five keys go through one editor and one synchronous commit, so a reader sees either
        // none or all of this call's values.
        getSharedPreferences().edit().putString("utm_source", source).putString("utm_medium", medium).putString("utm_term", term).putString("utm_content", content).putString("utm_campaign", campaign).commit();
    }
}
