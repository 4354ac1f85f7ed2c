/*
 * Keeps Labs state in a private preference file: a global opt-in flag, a terms-accepted flag, a
 * feedback-prompt flag, and per-feature flags keyed by the feature key alone or by the key plus a
 * suffix. Reads go to the preference file each time and writes commit synchronously, so a value
 * set here is seen by the next read, and callers can register a listener to react to changes.
 */
package com.seltaren.universal.helpers.preferences;

import android.content.SharedPreferences;

import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.universal.ui.helpers.LabsFeature;

public class LabsSharedPreferences
{
    /**
     * Appended to a feature key to store whether the feature is still on its first use.
     */
    public static final String FIRST_USE_SUFFIX = "_FIRST_USE";
    public static final String LABS_FEEDBACK = "LABS_FEEDBACK";
    public static final String LABS_OPT_IN = "LABS_OPT_IN";
    private static final String LABS_PROMPT_USER_FOR_FEEDBACK = "LABS_PROMPT_USER_FOR_FEEDBACK";
    private static final String LABS_TERMS_ACCEPTED = "LABS_TERMS_ACCEPTED";
    private static final String PREFERENCE_NAME = "com.seltaren.android.gotomeeting.LabsSharedPreferences";
    /**
     * Appended to a feature key to record that its preview has been shown.
     */
    public static final String PREVIEW_SHOWN_SUFFIX = "_PREVIEW_SHOWN";
    
    public static boolean getLabsTermsAccepted() {
        return getSharedPreferences().getBoolean("LABS_TERMS_ACCEPTED", false);
    }
    
    /**
     * Matches the file name opened by getSharedPreferences.
     */
    public static String getPreferenceName() {
        return "com.seltaren.android.gotomeeting.LabsSharedPreferences";
    }
    
    public static boolean getPreviewShown(final LabsFeature feature) {
        return getSharedPreferences().getBoolean(feature.getKey() + "_PREVIEW_SHOWN", false);
    }
    
    public static boolean getPromptUserForFeedback() {
        return getSharedPreferences().getBoolean("LABS_PROMPT_USER_FOR_FEEDBACK", false);
    }
    
    private static SharedPreferences getSharedPreferences() {
        return ApplicationModel.getInstance().getContext().getSharedPreferences("com.seltaren.android.gotomeeting.LabsSharedPreferences", 0);
    }
    
    public static boolean isFirstUse(final LabsFeature feature) {
        // Defaults to true, so a feature counts as first use until resetFirstUse stores false
        // under the same key.
        return getSharedPreferences().getBoolean(feature.getKey() + "_FIRST_USE", true);
    }
    
    public static boolean isLabsFeatureOn(final LabsFeature feature) {
        // A per-feature flag only counts while the global opt-in is on; with opt-in off this
        // returns false without reading the feature key.
        return isLabsOn() && getSharedPreferences().getBoolean(feature.getKey(), false);
    }
    
    public static boolean isLabsOn() {
        return getSharedPreferences().getBoolean("LABS_OPT_IN", false);
    }
    
    public static void registerSharedPreferencesListener(final SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
    }
    
    public static void resetFirstUse(final LabsFeature feature) {
        getSharedPreferences().edit().putBoolean(feature.getKey() + "_FIRST_USE", false).commit();
    }
    
    public static void setLabsOn(final boolean isOn) {
        getSharedPreferences().edit().putBoolean("LABS_OPT_IN", isOn).commit();
    }
    
    public static void setLabsTermsAccepted() {
        getSharedPreferences().edit().putBoolean("LABS_TERMS_ACCEPTED", true).commit();
    }
    
    public static void setPreviewShown(final LabsFeature feature) {
        getSharedPreferences().edit().putBoolean(feature.getKey() + "_PREVIEW_SHOWN", true).commit();
    }
    
    public static void setPromptUserForFeedback(final boolean promptUser) {
        getSharedPreferences().edit().putBoolean("LABS_PROMPT_USER_FOR_FEEDBACK", promptUser).commit();
    }
}
