/*
 * Debug screen for editing service endpoints, certificate type, logging level, system preset and
 * app-rating thresholds. onCreate fills the spinners and text fields from G2MDebugSetting,
 * UrlConfig and SecurePrefs. Choosing a system in its spinner runs applySystemPreset, which
 * reloads the service fields and then overwrites some of them for that environment. The OK button
 * runs SaveSettingsListener. It checks the typed passkey, parses the three rating numbers, and
 * only then writes every value to SecurePrefs, UrlConfig, VersionChecker and G2MDebugSetting
 * before closing.
 */
package com.seltaren.android.presentation;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.G2MDebugSetting;
import com.seltaren.android.gotomeeting.R;

import java.util.HashMap;
import java.util.Set;

import unnamed.DialogFactory;
import unnamed.DialogHelper2;
import unnamed.G2MLog;
import unnamed.Log2;
import unnamed.SecurePrefs;
import unnamed.UrlConfig;
import unnamed.VersionChecker;

public class G2MDebugActivity extends BetterActivity implements
        AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener
{
    private Spinner      systemsSpinner;
    private Spinner      loggingLevelSpinner;
    private Spinner      certificateSpinner;

    private EditText     defaultBrokerEdit;
    private EditText     globalAuthServiceEdit;
    private EditText     globalMeetingServiceEdit;
    private EditText     globalWebinarServiceEdit;
    private EditText     mobileServiceEdit;
    private EditText     videoServiceEdit;

    private EditText     minSuccessfulMeetingsEdit;
    private EditText     minMeetingDurationEdit;
    private EditText     rateIntervalEdit;

    /**
     * Toggles the visibility of the rating-criteria section through onCheckedChanged.
     */
    private CheckBox     rateAppCheck;

    /**
     * Compared case-insensitively with the text typed in the passKey field before any setting is
     * saved.
     */
    private final String passKey           = "YOUR_DEBUG_PASSKEY";
    private final String errorTitle        = "Error";
    private final String mismatchMessage   = "Provided passkey does not match";

    /**
     * Save handler for the OK button. A wrong passkey or a non-numeric rating field shows an error
     * dialog and leaves every setting untouched.
     */
    class SaveSettingsListener implements View.OnClickListener
    {
        public void onClick(View view)
        {
            String enteredPass = ((TextView)findViewById(R.id.passKey)).getText()
                    .toString();
            if (enteredPass.equalsIgnoreCase(passKey))
            {
                String defaultBroker = defaultBrokerEdit.getText().toString();
                String defaultGlobalAuth = globalAuthServiceEdit.getText().toString();
                String defaultGlobalMeetingService = globalMeetingServiceEdit.getText().toString();
                String defaultGlobalWebinarService = globalWebinarServiceEdit.getText().toString();
                String defaultMobileService = mobileServiceEdit.getText().toString();
                String defaultVideoService = videoServiceEdit.getText().toString();

                String certificateType = (String)certificateSpinner.getSelectedItem();
                String logginLevel = (String)loggingLevelSpinner.getSelectedItem();
                String systemName = (String)systemsSpinner.getSelectedItem();
                boolean disableVersionCheck = ((CheckBox)findViewById(R.id.disable_version_check)).isChecked();

                int minSuccessfulMeetingsCount;
                int minMeetingDuration;
                int rateInterval;
                // All three numbers are parsed before anything is written. One bad value (for
                // example an empty field) returns early, so a save never happens halfway.
                try
                {
                    minSuccessfulMeetingsCount = Integer.parseInt(minSuccessfulMeetingsEdit.getText().toString());
                    minMeetingDuration = Integer.parseInt(minMeetingDurationEdit.getText().toString());
                    rateInterval = Integer.parseInt(rateIntervalEdit.getText().toString());
                }
                catch (NumberFormatException e)
                {
                    showErrorDialog(errorTitle, "Rating fields must be whole numbers");
                    return;
                }

                Log2.debug(" LogginLevel      " + logginLevel);
                Log2.debug(" certificate type " + certificateType);
                Log2.debug(" Default broker   " + defaultBroker);
                Log2.debug(" minSucessfulMeetings      " + minSuccessfulMeetingsCount);
                Log2.debug(" minMeetingLength " + minMeetingDuration);
                Log2.debug(" minRecurrenceMeetingTime  " + rateInterval);

                // From here every value is applied. Each service URL goes both into SecurePrefs
                // and onto the UrlConfig singleton, and the version-check flag both into
                // SecurePrefs and onto VersionChecker.
                G2MDebugSetting.setCertType(certificateType);

                SecurePrefs.setDefaultBroker(defaultBroker);
                UrlConfig.getInstance().setBrokerUrl(defaultBroker);
                SecurePrefs.setDefaultGlobalAuth(defaultGlobalAuth);
                UrlConfig.getInstance().setGlobalAuthServiceUrl(defaultGlobalAuth);
                SecurePrefs.setDefaultGlobalMeetingServiceKey(defaultGlobalMeetingService);
                UrlConfig.getInstance().setGlobalMeetingServiceUrl(defaultGlobalMeetingService);
                SecurePrefs.setDefaultGlobalWebinarServiceKey(defaultGlobalWebinarService);
                UrlConfig.getInstance().setGlobalWebinarServiceUrl(defaultGlobalWebinarService);
                SecurePrefs.setDefaultVideoServiceKey(defaultVideoService);
                UrlConfig.getInstance().setVideoServiceUrl(defaultVideoService);
                SecurePrefs.setDefaultMobileServiceKey(defaultMobileService);
                UrlConfig.getInstance().setMobileServiceUrl(defaultMobileService);
                SecurePrefs.setDefaultDisableVersionCheck(disableVersionCheck);
                VersionChecker.getInstance().setDisabled(disableVersionCheck);

                G2MDebugSetting.setDebugFlag(systemName);
                G2MDebugSetting.setLoggingLevel(logginLevel);

                SecurePrefs.setMinSuccessfulMeeting(minSuccessfulMeetingsCount);
                SecurePrefs.setMinMeetingDuration(minMeetingDuration);
                SecurePrefs.setRateInterval(rateInterval);

                // Closes the screen only after a successful save; the error paths keep it open.
                finish();
            }
            else
            {
                showErrorDialog(errorTitle, mismatchMessage);
            }
        }
    };

    /**
     * Builds an adapter over the option strings, then preselects the entry equal to defaultValue.
     */
    private void populateSpinner(final Spinner spinner,
            String[] optionsForSpinner, String defaultValue)
    {
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                spinner.getContext(), android.R.layout.simple_spinner_item,
                optionsForSpinner);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        int position = spinnerArrayAdapter.getPosition(defaultValue);
        spinner.setAdapter(spinnerArrayAdapter);
        spinner.setSelection(position);
        // Posted to run after the spinner is laid out, because getSelectedView has no view to
        // return before then. The item listener is also attached only at that point, after the
        // initial selection has been set.
        spinner.post(new Runnable()
        {
            @Override
            public void run()
            {
                spinner.setOnItemSelectedListener(G2MDebugActivity.this);
                TextView tv = (TextView)spinner.getSelectedView();
                tv.setTextColor(Color.BLACK);
            }
        });
    }

    /**
     * Resets all six service fields from UrlConfig first. Fields the chosen preset does not set
     * therefore show the current config, not values left from an earlier preset.
     */
    private void applySystemPreset(String debugFlag)
    {
        fillServiceFields();
        if (debugFlag.equals(SecurePrefs.Environment.GlobalED1.toString()))
        {
            globalAuthServiceEdit.setText("http://auth-a.qa.example");
            globalMeetingServiceEdit.setText("https://global-a.meetings.example");
            videoServiceEdit.setText("https://global-a.meetings.example");
            // The certificate spinner is moved by index into the SecurePrefs.ServerMode names list
            // that fills it, so these indices depend on that list's order.
            certificateSpinner.setSelection(2);
        }
        else if (debugFlag.equals(SecurePrefs.Environment.GlobalRC1.toString()))
        {
            globalAuthServiceEdit.setText("http://auth-b.qa.example");
            globalMeetingServiceEdit.setText("https://global-b.meetings.example");
            videoServiceEdit.setText("https://global-b.meetings.example");
            certificateSpinner.setSelection(2);
        }
        else if (debugFlag.equals(SecurePrefs.Environment.GlobalStage.toString()))
        {
            globalAuthServiceEdit.setText("https://auth-stage.corp.example");
            globalMeetingServiceEdit.setText("https://global-stage.meetings.example");
            videoServiceEdit.setText("https://global-stage.meetings.example");
            certificateSpinner.setSelection(0);
        }
        else if (debugFlag.equals(SecurePrefs.Environment.Live.toString()))
        {
            globalAuthServiceEdit.setText(UrlConfig.getInstance().getLiveGlobalAuthServiceUrl());
            globalMeetingServiceEdit.setText(UrlConfig.getInstance().getLiveGlobalMeetingServiceUrl());
            globalWebinarServiceEdit.setText(UrlConfig.getInstance().getLiveGlobalWebinarServiceUrl());
            videoServiceEdit.setText(UrlConfig.getInstance().getVideoServiceUrl());
            defaultBrokerEdit.setText(UrlConfig.getInstance().getLiveBrokerUrl());
            certificateSpinner.setSelection(0);
        }
        else if (debugFlag.equals(SecurePrefs.Environment.Stage.toString()))
        {
            defaultBrokerEdit.setText("https://stage.meetings.example");
            certificateSpinner.setSelection(0);
        }
        else if (debugFlag.equals(SecurePrefs.Environment.i2.toString()))
        {
            defaultBrokerEdit.setText("https://i2.meetings.example");
            certificateSpinner.setSelection(2);
        }
        else if (debugFlag.equals(SecurePrefs.Environment.i3.toString()))
        {
            defaultBrokerEdit.setText("https://i3.meetings.example");
            certificateSpinner.setSelection(2);
        }
        else if (debugFlag.equals(SecurePrefs.Environment.i5.toString()))
        {
            defaultBrokerEdit.setText("https://i5.meetings.example");
            certificateSpinner.setSelection(2);
        }
        else if (debugFlag.equals(SecurePrefs.Environment.qa3.toString()))
        {
            // A flag that matches no preset leaves only the reset from fillServiceFields.
            defaultBrokerEdit.setText("https://qa3.meetings.example");
            certificateSpinner.setSelection(2);
        }
    }

    /**
     * Every error on this screen goes through this one dialog builder, called with the same fixed
     * style argument each time.
     */
    private void showErrorDialog(String title, String message)
    {
        AlertDialog.Builder dialogBuilder = DialogFactory.createDialog(this,
                5, null, title, message);
        DialogHelper2.getInstance().showDialog(dialogBuilder, this);
    }

    /**
     * Copies the keys of G2MLog's level-name map into an array. As it is a HashMap, the option
     * order is not fixed.
     */
    private String[] getSystemNames()
    {
        HashMap<String, Integer> items = G2MLog.getLevelNames();
        Set<String> names = items.keySet();
        String[] systems = new String[names.size()];
        int i = 0;
        for (String key : names)
        {
            String name = key;
            systems[i] = name;
            i++;
        }
        return systems;
    }

    /**
     * Loads all six service text fields from the current UrlConfig values.
     */
    private void fillServiceFields()
    {
        globalAuthServiceEdit.setText(UrlConfig.getInstance().getGlobalAuthServiceUrl());
        defaultBrokerEdit.setText(UrlConfig.getInstance().getBrokerUrl());
        globalMeetingServiceEdit.setText(UrlConfig.getInstance().getGlobalMeetingServiceUrl());
        globalWebinarServiceEdit.setText(UrlConfig.getInstance().getGlobalWebinarServiceUrl());
        mobileServiceEdit.setText(UrlConfig.getInstance().getMobileServiceUrl());
        videoServiceEdit.setText(UrlConfig.getInstance().getVideoServiceUrl());
    }

    /**
     * Shows the rating-criteria section while the rate-app box is checked and removes it from
     * layout otherwise.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        View criteria = findViewById(R.id.rate_app_criteria);
        if (isChecked)
        {
            criteria.setVisibility(View.VISIBLE);
        }
        else
        {
            criteria.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        setContentView(R.layout.g2m_debug);
        setTitle("Debug Settings");

        // Reads the stored certificate type so the certificate spinner can preselect it further
        // down.
        String certTypeVal = G2MDebugSetting.getCertType();
        Log2.debug("Current Certificate Type= " + certTypeVal);
        // The logging-level spinner is preselected with the value from getServerHost.
        String loggingLevelVal = G2MDebugSetting.getServerHost();
        loggingLevelSpinner = (Spinner)findViewById(R.id.logging_level);
        populateSpinner(loggingLevelSpinner, getSystemNames(), loggingLevelVal);

        String systemVal = G2MDebugSetting.getStoredSetting();
        systemsSpinner = (Spinner)findViewById(R.id.systems);
        populateSpinner(systemsSpinner,
                SecurePrefs.Environment.getNames(), systemVal);

        certificateSpinner = (Spinner)findViewById(R.id.certificate);
        populateSpinner(certificateSpinner,
                SecurePrefs.ServerMode.getNames(), certTypeVal);

        String defaultBroker = UrlConfig.getInstance().getBrokerUrl();
        defaultBrokerEdit = (EditText)findViewById(R.id.default_broker);
        defaultBrokerEdit.setText(defaultBroker);

        String defaultGlobalMeetingService = UrlConfig.getInstance().getGlobalMeetingServiceUrl();
        globalMeetingServiceEdit = (EditText)findViewById(R.id.default_global_meeting_service);
        globalMeetingServiceEdit.setText(defaultGlobalMeetingService);

        String defaultGlobalWebinarService = UrlConfig.getInstance().getGlobalWebinarServiceUrl();
        globalWebinarServiceEdit = (EditText)findViewById(R.id.default_global_webinar_service);
        globalWebinarServiceEdit.setText(defaultGlobalWebinarService);

        String defaultVideoService = UrlConfig.getInstance().getVideoServiceUrl();
        videoServiceEdit = (EditText)findViewById(R.id.default_video_service);
        videoServiceEdit.setText(defaultVideoService);

        String defaultMobileService = UrlConfig.getInstance().getMobileServiceUrl();
        mobileServiceEdit = (EditText)findViewById(R.id.default_mobile_service);
        mobileServiceEdit.setText(defaultMobileService);

        // Each field is found and filled before use. The OK listener reads all of them, so they
        // must be set up before it can run.
        Button okButton = (Button)findViewById(R.id.Ok_button);
        okButton.setOnClickListener(new SaveSettingsListener());

        CheckBox disableVersionCheckbox = (CheckBox)findViewById(R.id.disable_version_check);
        disableVersionCheckbox.setChecked(SecurePrefs.isDefaultDisableVersionCheck());

        String defaultGlobalAuth = UrlConfig.getInstance().getGlobalAuthServiceUrl();
        globalAuthServiceEdit = (EditText)findViewById(R.id.default_global_auth_service);
        globalAuthServiceEdit.setText(defaultGlobalAuth);

        // Only the listener is set here; the checkbox's starting checked state comes from the
        // layout.
        rateAppCheck = (CheckBox)findViewById(R.id.rate_app_check);
        rateAppCheck.setOnCheckedChangeListener(this);

        // The rating thresholds are shown as decimal text, and SaveSettingsListener parses them
        // back with Integer.parseInt.
        minSuccessfulMeetingsEdit = (EditText)findViewById(R.id.default_min_successful_meetings);
        minSuccessfulMeetingsEdit.setText(String.valueOf(SecurePrefs.getMinSuccessfulMeeting()));
        minMeetingDurationEdit = (EditText)findViewById(R.id.default_min_meeting_duration);
        minMeetingDurationEdit.setText(String.valueOf(SecurePrefs.getMinMeetingDuration()));
        rateIntervalEdit = (EditText)findViewById(R.id.default_rate_interval);
        rateIntervalEdit.setText(String.valueOf(SecurePrefs.getRateInterval()));

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos,
            long id)
    {
        // Only the systems spinner applies a preset. For the logging-level and certificate
        // spinners a selection just recolours the shown text.
        switch (parent.getId())
        {
            case R.id.systems:
                applySystemPreset(parent.getItemAtPosition(pos).toString());
                break;
        }
        // A spinner's only child is its displayed item. Its text is set to black again on each
        // selection because the adapter rebuilds that view.
        TextView tv = (TextView)parent.getChildAt(0);
        tv.setTextColor(Color.BLACK);
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent)
    {
        // do nothing
    }
}
