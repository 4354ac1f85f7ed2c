package com.seltaren.universal.ui.fragments;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.helpers.VersionCheck;
import com.seltaren.universal.helpers.preferences.LabsSharedPreferences;
import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.universal.ui.helpers.LabsFeature;

/**
 * Fragment that shows the Labs settings of the app.
 * <p/>
 * Derives from PreferenceFragment
 * which is built to be used as
 * the root fragment for an activity.
 */
public class LabsFragment extends PreferenceFragment implements CompoundButton.OnCheckedChangeListener, Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    /**
     * Fragment manager tags for the preview and terms dialogs shown from this screen.
     */
    private static final String LABS_PREVIEW_TAG = "LABS_PREVIEW_TAG";
    private static final String LABS_TERMS_TAG = "LABS_TERMS_TAG";

    private Switch _labsOptIn;

    /**
     * If VersionCheck disallows camera sharing, the preference is forced unchecked and disabled
     * whatever value was stored. Otherwise it is left untouched.
     */
    private void handleCameraSharingMasterSwitch() {
        final CheckBoxPreference cameraSharingPreference = (CheckBoxPreference) findPreference(LabsFeature.CAMERA_SHARING.getKey());
        if (!VersionCheck.getInstance().isCameraSharingEnabled()) {
            cameraSharingPreference.setChecked(false);
            cameraSharingPreference.setEnabled(false);
            cameraSharingPreference.setSummary(R.string.Labs_Feature_Permanently_Unavailable);
        }
    }

    /**
     * Same rule as for camera sharing, applied to dial-out.
     */
    private void handleDialoutMasterSwitch() {
        final CheckBoxPreference dialOutPreference = (CheckBoxPreference) findPreference(LabsFeature.DIALOUT.getKey());
        if (!VersionCheck.getInstance().isDialoutEnabled()) {
            dialOutPreference.setChecked(false);
            dialOutPreference.setEnabled(false);
            dialOutPreference.setSummary(R.string.Labs_Feature_Permanently_Unavailable);
        }
    }

    /**
     * Unchecks and disables the feature switches that VersionCheck reports as unavailable.
     */
    private void handleFeaturesMasterSwitch() {

        // Dial-out's master switch
        handleDialoutMasterSwitch();

        // Camera Sharing's master switch
        handleCameraSharingMasterSwitch();
    }

    private void showPreview(LabsFeature feature) {
        // Each preview is shown at most once per feature. Features without a preview never reach
        // the preview constructor, which would throw for them.
        if (feature.needsPreview() && !LabsSharedPreferences.getPreviewShown(feature)) {

            // Display preview
            LabsFeaturePreviewFragment fragment = new LabsFeaturePreviewFragment(feature);
            fragment.show(getFragmentManager(), LABS_PREVIEW_TAG);

            // Mark this preview as "Already shown"
            LabsSharedPreferences.setPreviewShown(feature);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

        // Update SharedPreferences
        LabsSharedPreferences.setLabsOn(isChecked);

        // Disable / Enable preferences screen
        getPreferenceScreen().setEnabled(isChecked);

        // If turning Labs on and have not accepted the Terms, display the Terms
        if (isChecked && !LabsSharedPreferences.getLabsTermsAccepted()
                && getFragmentManager().findFragmentByTag(LABS_TERMS_TAG) == null) {
            // The terms reappear every time Labs is switched on until they are accepted.
            LabsTermsFragment fragment = new LabsTermsFragment();
            fragment.show(getFragmentManager(), LABS_TERMS_TAG);
        }

        // This is re-applied after enabling or disabling the whole screen, so unavailable features
        // stay unchecked and disabled.
        handleFeaturesMasterSwitch();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Ask Android that we have an options menu (The Labs switch in Action Bar)
        setHasOptionsMenu(true);

        // This fragment will be retained in a changing configuration
        setRetainInstance(true);

        // Make LabsSharedPreferences work
        getPreferenceManager().setSharedPreferencesName(LabsSharedPreferences.getPreferenceName());
        // Name and mode must be set before addPreferencesFromResource, so the inflated preferences
        // read and write the Labs preferences file.
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);

        // Add Labs preferences from labs_preferences.xml
        addPreferencesFromResource(R.xml.labs_preferences);

        // Handle click on the feedback preference
        Preference feedbackPreference = findPreference("LABS_FEEDBACK");
        // "LABS_FEEDBACK" must match the key in labs_preferences.xml and the one checked in
        // onPreferenceClick. If it is missing, findPreference returns null and this line throws.
        feedbackPreference.setOnPreferenceClickListener(this);

        // Handle previews
        findPreference(LabsFeature.DIALOUT.getKey()).setOnPreferenceChangeListener(this);
        findPreference(LabsFeature.CAMERA_SHARING.getKey()).setOnPreferenceChangeListener(this);

        // Handle the Labs features master switches
        handleFeaturesMasterSwitch();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflate options menu
        inflater.inflate(R.menu.labs_actionbar_menu, menu);

        // Bind Labs' opt-in switch
        View labsOptInView = menu.findItem(R.id.action_labs_opt_in).getActionView();
        // _labsOptIn is assigned only here, so onLabsTermsDeclined depends on the options menu
        // having been created.
        _labsOptIn = (Switch) labsOptInView.findViewById(R.id.LabsOptIn);
        _labsOptIn.setOnCheckedChangeListener(this);

        // Configure switch and preferences screen
        boolean isLabsOn = LabsSharedPreferences.isLabsOn();
        // The listener is attached first. If Labs is stored as on, this fires
        // onCheckedChanged(true), which can show the terms when they are not yet accepted.
        _labsOptIn.setChecked(isLabsOn);
        getPreferenceScreen().setEnabled(isLabsOn);

        // Handle the Labs features master switches
        handleFeaturesMasterSwitch();
    }

    /**
     * Called when the user declined the Labs terms; turns the opt-in switch off.
     */
    public void onLabsTermsDeclined() {
        // This goes through onCheckedChanged, which stores Labs as off and disables the preference
        // screen.
        _labsOptIn.setChecked(false);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        // Previews
        Boolean valueBool = (Boolean) newValue;
        if (LabsFeature.DIALOUT.getKey().equals(preference.getKey()) && valueBool) {
            showPreview(LabsFeature.DIALOUT);
        } else if (LabsFeature.CAMERA_SHARING.getKey().equals(preference.getKey()) && valueBool) {
            showPreview(LabsFeature.CAMERA_SHARING);
        }

        return true; // If we want to prevent or filter changes, return false
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean consumed = false;

        // Feedback
        if ("LABS_FEEDBACK".equals(preference.getKey())) {
            LabsFeedbackDialogFragment fragment = new LabsFeedbackDialogFragment();

            // Dialog theme on tablets, full screen theme on phones
            int style;
            if (ApplicationModel.getInstance().isATablet()) {
                style = android.R.style.Theme_Holo_Light_Dialog_NoActionBar;
            } else {
                style = android.R.style.Theme_Holo_Light_NoActionBar;
            }

            // The style is set here because LabsFeedbackDialogFragment does not choose its own
            // theme.
            fragment.setStyle(DialogFragment.STYLE_NO_FRAME, style);

            // Display dialog
            fragment.show(getFragmentManager(), LabsFeedbackDialogFragment.LABS_FEEDBACK_TAG);

            consumed = true;
        }

        return consumed;
    }
}
