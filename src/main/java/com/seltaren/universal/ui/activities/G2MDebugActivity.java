/*
 * Lets a tester point the app at a chosen back-end environment and tune the rate-the-app criteria.
 * onCreate fills the URL fields from the running COLServicesURL instance and the criteria fields
 * from G2MSharedPreferences, and it preselects the saved environment and certificate type in two
 * spinners. Choosing an environment runs configureSystem, which resets every URL field to its
 * default and then overrides some of them. Pressing OK checks the typed pass key and parses the
 * criteria. It then writes each URL both to G2MSharedPreferences and to COLServicesURL, saves the
 * other choices and closes the screen.
 */
package com.seltaren.universal.ui.activities;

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
import com.seltaren.universal.helpers.VersionCheck;
import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;
import com.seltaren.universal.helpers.preferences.G2MSharedPreferences.CertType;
import com.seltaren.universal.helpers.preferences.G2MSharedPreferences.Environment;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.models.IOrganizerModel;
import com.seltaren.universal.networking.COLServicesURL;
import com.seltaren.universal.ui.helpers.G2MAlertDialogBuilder;
import com.seltaren.universal.ui.helpers.G2MDialogHelper;
import com.google.inject.Inject;

import java.util.HashMap;

import roboguice.activity.RoboActivity;

/**
 * The G2M debug screen
 */
public class G2MDebugActivity extends RoboActivity implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener
{
    /**
     * Message for the error dialog shown when the typed pass key does not match PASS_KEY.
     */
    private final String PASS_KEY_MISMATCH_ERROR = "Provided passkey does not match";
    private final String ERROR_TITLE             = "Error";
    /**
     * Compared case-insensitively against the pass key field before any setting is saved.
     */
    private final String PASS_KEY                = "COLPASSKEY";

    /**
     * Editable URL fields. onCreate assigns and fills them, restoreDefaults and configureSystem
     * overwrite them, and the OK handler reads them back.
     */
    private EditText _legacyBrokerEditTxt;
    private EditText _globalMeetingSvcEditTxt;
    private EditText _globalWebinarSvcEditTxt;
    private EditText _mobileDevicesSvcEditTxt;
    private EditText _loggingSvcEditTxt;
    private EditText _videoSvcEditTxt;
    private EditText _authURIEditTxt;
    private EditText _dialoutSvcEditTxt;
    private EditText _tNPSSurveyEditTxt;
    private EditText _labsSurveyEditTxt;
    /**
     * Toggling this box shows or hides the rate criteria container through onCheckedChanged.
     */
    private CheckBox _rateAppCheck;
    /**
     * The three rate criteria fields hold whole numbers as text. The OK handler parses them with
     * Integer.parseInt.
     */
    private EditText _minSuccessfulMeeting;
    private EditText _minMeetingLength;
    private EditText _rateAgainAfter;

    /**
     * The systems spinner drives configureSystem. The certificate spinner is read only when OK is
     * pressed.
     */
    private Spinner _systemsSpinner;
    private Spinner _certificateSpinner;

    private static final String DEFAULT_ENVIRONMENT = "Default/Live";

    @Inject IOrganizerModel _organizerModel;


    /**
     * Configures the given environment
     * @param environment environment to configure.
     */
    private void configureSystem(String environment)
    {
        // Clears earlier overrides first. Switching from Stage to i2, for example, would otherwise
        // keep Stage's auth, meeting, video and logging URLs, because the i2 branch sets only the
        // legacy broker and the two survey fields.
        restoreDefaults();

        // environment is the spinner label, compared against each Environment constant's toString.
        // A label that matches no branch keeps only the defaults and leaves the certificate
        // spinner untouched. Setting the certificate spinner can raise onItemSelected, which for
        // that spinner only recolors the text.
        if (environment.equals(Environment.GlobalED1.toString()))
        {
            // ED1 and RC1 set the same eight fields and leave the legacy broker and mobile devices
            // fields at their defaults.
            _authURIEditTxt.setText("https://auth-ed1.test.example");
            _globalMeetingSvcEditTxt.setText("https://global-ed1.test.example");
            _globalWebinarSvcEditTxt.setText("https://global-ed1.webinar.example");
            _videoSvcEditTxt.setText("video-ed1.test.example");
            _loggingSvcEditTxt.setText("https://logging-ed1.example:443");
            _dialoutSvcEditTxt.setText("http://dialout-ed1.test.example");
            _tNPSSurveyEditTxt.setText("https://survey.example/SE/?SID=SV_TNPS_SURVEY_ID&Q_JFE=0");
            _labsSurveyEditTxt.setText("https://survey.example/SE/?SID=SV_LABS_SURVEY_ID&Q_JFE=0");
            _certificateSpinner.setSelection(2);
        }
        else if (environment.equals(Environment.GlobalRC1.toString()))
        {
            _authURIEditTxt.setText("https://auth-rc1.test.example");
            _globalMeetingSvcEditTxt.setText("https://global-rc1.test.example");
            _globalWebinarSvcEditTxt.setText("https://global-rc1.webinar.example");
            _videoSvcEditTxt.setText("video-rc1.test.example");
            _loggingSvcEditTxt.setText("https://logging-rc1.example:443");
            _dialoutSvcEditTxt.setText("https://dialout-stage.example");
            _tNPSSurveyEditTxt.setText("https://survey.example/SE/?SID=SV_TNPS_SURVEY_ID&Q_JFE=0");
            _labsSurveyEditTxt.setText("https://survey.example/SE/?SID=SV_LABS_SURVEY_ID&Q_JFE=0");
            _certificateSpinner.setSelection(2);
        }
        else if (environment.equals(Environment.Stage.toString()))
        {
            // Stage overrides nine of the ten fields. Only the mobile devices field keeps its
            // default, as it does in every branch.
            _authURIEditTxt.setText("https://auth-stage.example");
            _legacyBrokerEditTxt.setText("https://stage.meeting.example");
            _globalMeetingSvcEditTxt.setText("https://global-stage.meeting.example");
            _globalWebinarSvcEditTxt.setText("https://global-stage.webinar.example");
            _videoSvcEditTxt.setText("video-stage.test.example");
            _loggingSvcEditTxt.setText("https://logging-stage.example:443");
            _dialoutSvcEditTxt.setText("https://dialout-stage.example");
            _tNPSSurveyEditTxt.setText("https://survey.example/SE/?SID=SV_TNPS_SURVEY_ID&Q_JFE=0");
            _labsSurveyEditTxt.setText("https://survey.example/SE/?SID=SV_LABS_SURVEY_ID&Q_JFE=0");
            // Index 0 of CertType.toStringArray(), the same index Live uses. Every other branch
            // selects index 2.
            _certificateSpinner.setSelection(0);
        }
        else if (environment.equals(Environment.GlobalQA3.toString()))
        {
            // GlobalQA3 leaves the auth, legacy broker, mobile, logging and dialout fields at
            // their defaults.
            _globalMeetingSvcEditTxt.setText("https://global-qa3.meeting.example");
            _globalWebinarSvcEditTxt.setText("https://global-qa3.webinar.example");
            _videoSvcEditTxt.setText("https://global-qa3.meeting.example");
            _tNPSSurveyEditTxt.setText("https://survey.example/SE/?SID=SV_TNPS_SURVEY_ID&Q_JFE=0");
            _labsSurveyEditTxt.setText("https://survey.example/SE/?SID=SV_LABS_SURVEY_ID&Q_JFE=0");
            _certificateSpinner.setSelection(2);
        }
        else if (environment.equals(Environment.Live.toString()))
        {
            // Live keeps every URL at the default written by restoreDefaults and only selects
            // certificate index 0.
            _certificateSpinner.setSelection(0);
        }
        else if (environment.equals(Environment.i2.toString()))
        {
            // The i2, i3, i5 and qa3 branches differ only in the legacy broker host. Apart from
            // the two survey links, all other fields stay at their defaults.
            _legacyBrokerEditTxt.setText("https://i2.meeting.example");
            _tNPSSurveyEditTxt.setText("https://survey.example/SE/?SID=SV_TNPS_SURVEY_ID&Q_JFE=0");
            _labsSurveyEditTxt.setText("https://survey.example/SE/?SID=SV_LABS_SURVEY_ID&Q_JFE=0");
            _certificateSpinner.setSelection(2);
        }
        else if (environment.equals(Environment.i3.toString()))
        {
            _legacyBrokerEditTxt.setText("https://i3.meeting.example");
            _tNPSSurveyEditTxt.setText("https://survey.example/SE/?SID=SV_TNPS_SURVEY_ID&Q_JFE=0");
            _labsSurveyEditTxt.setText("https://survey.example/SE/?SID=SV_LABS_SURVEY_ID&Q_JFE=0");
            _certificateSpinner.setSelection(2);
        }
        else if (environment.equals(Environment.i5.toString()))
        {
            _legacyBrokerEditTxt.setText("https://i5.meeting.example");
            _tNPSSurveyEditTxt.setText("https://survey.example/SE/?SID=SV_TNPS_SURVEY_ID&Q_JFE=0");
            _labsSurveyEditTxt.setText("https://survey.example/SE/?SID=SV_LABS_SURVEY_ID&Q_JFE=0");
            _certificateSpinner.setSelection(2);
        }
        else if (environment.equals(Environment.qa3.toString()))
        {
            _legacyBrokerEditTxt.setText("https://qa3.meeting.example");
            _tNPSSurveyEditTxt.setText("https://survey.example/SE/?SID=SV_TNPS_SURVEY_ID&Q_JFE=0");
            _labsSurveyEditTxt.setText("https://survey.example/SE/?SID=SV_LABS_SURVEY_ID&Q_JFE=0");
            _certificateSpinner.setSelection(2);
        }
    }

    /**
     * Shows an error dialog.
     *
     * @param title dialog title
     * @param errorMessage dialog message
     */
    private void displayAlertDialog(String title, String errorMessage)
    {
        // Builds a dialog with the DIALOG_CLOSE button and the given title and message.
        // G2MDialogHelper then shows it for this activity.
        AlertDialog.Builder errorDialogBox = G2MAlertDialogBuilder.alertDialog(this, G2MAlertDialogBuilder.DIALOG_CLOSE, null, title, errorMessage);
        
        G2MDialogHelper.getInstance().showDialogOnUI(errorDialogBox, this);
    }

    /**
     * @return a list of the logging levels
     */
    private String[] getLoggingLevels()
    {
        HashMap<String, Integer> map = null;

        String loggingLevels[] = new String[map.size()];

        int i = 0;
        for (final String key : map.keySet())
        {
            loggingLevels[i] = key;
            i++;
        }

        return loggingLevels;

    }

    /**
     * Set the items for the spinner.
     * 
     * @param spinner Spinner to be populated.
     * @param values String array ideally returned from the Lib functions.
     * @param currentValue currently selected value in the spinner to be passed in.
     */
    private void populateSpinnerWithArray(final Spinner spinner, String[] values, String currentValue)
    {
        // Create an array adapter for the spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(spinner.getContext(),
                android.R.layout.simple_spinner_item, values);

        // The closed spinner uses simple_spinner_item, a TextView, which is what the later
        // TextView casts on the selected view rely on.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // ArrayAdapter.getPosition returns -1 when currentValue is not among values, for example a
        // stored string that matches no entry.
        int valuePosition = adapter.getPosition(currentValue);

        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);
        // The stored value is preselected before any selection listener is attached.
        spinner.setSelection(valuePosition);
        // Both the listener registration and the recolor are posted, so they run only after
        // onCreate returns. This ordering matters because onItemSelected leads to configureSystem,
        // which writes to EditText fields that onCreate assigns only after this method has run for
        // the systems spinner.
        spinner.post(new Runnable()
        {
            public void run()
            {
                spinner.setOnItemSelectedListener(G2MDebugActivity.this);

                // Set the text color of the selected item.
                ((TextView) spinner.getSelectedView()).setTextColor(Color.BLACK);
            }
        });
    }

    /*
     * Assign defaults.
     */
    private void restoreDefaults()
    {
        // Writes the COLServicesURL default into each of the ten URL fields. configureSystem then
        // only overrides what differs, and any field an environment leaves alone shows the default
        // rather than what the user typed.
        _authURIEditTxt.setText(COLServicesURL.getDefaultAuthURI());
        _legacyBrokerEditTxt.setText(COLServicesURL.getDefaultLegacyBrokerUrl());
        _globalMeetingSvcEditTxt.setText(COLServicesURL.getDefaultGlobalMeetingServiceUrl());
        _globalWebinarSvcEditTxt.setText(COLServicesURL.getDefaultGlobalWebinarServiceUrl());
        _mobileDevicesSvcEditTxt.setText(COLServicesURL.getDefaultMobileDevicesUrl());
        _videoSvcEditTxt.setText(COLServicesURL.getDefaultVideoServiceUrl());
        _loggingSvcEditTxt.setText(COLServicesURL.getDefaultLoggingServiceUrl());
        _dialoutSvcEditTxt.setText(COLServicesURL.getDefaultDialoutServiceUrl());
        _tNPSSurveyEditTxt.setText(COLServicesURL.getDefaulttNPSSurvey());
        _labsSurveyEditTxt.setText(COLServicesURL.getDefaultLabsSurvey());
    }

    /**
     * Handles only the OK button. Clicks from any other view id fall to the default branch and do
     * nothing.
     */
    private class ButtonClickListener implements View.OnClickListener
    {

        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.Ok_button:
                    // Reads the pass key text the user typed on this screen.
                    String passKey = ((TextView) findViewById(R.id.passKey)).getText().toString();
                    // On a mismatch nothing is saved, and the screen stays open behind the error
                    // dialog.
                    if (passKey.equalsIgnoreCase(PASS_KEY))
                    {
                        String legacyBrokerURL = _legacyBrokerEditTxt.getText().toString();
                        String authURI = _authURIEditTxt.getText().toString();
                        String globalMeetingSvcURL = _globalMeetingSvcEditTxt.getText().toString();
                        String globalWebinarSvcURL = _globalWebinarSvcEditTxt.getText().toString();
                        String mobileSvcURL = _mobileDevicesSvcEditTxt.getText().toString();
                        String videoSvcURL = _videoSvcEditTxt.getText().toString();
                        String loggingSvcURL = _loggingSvcEditTxt.getText().toString();
                        String dialoutSvcURL = _dialoutSvcEditTxt.getText().toString();
                        String tNPSSurveyURL = _tNPSSurveyEditTxt.getText().toString();
                        String labsSurveyURL = _labsSurveyEditTxt.getText().toString();
                        // Both spinners are backed by ArrayAdapter<String>, so the selected items
                        // cast to String.
                        String certificateTypeStr = (String) _certificateSpinner.getSelectedItem();
                        String env = (String) _systemsSpinner.getSelectedItem();
                        // Reads the checkbox that onCreate preset from
                        // G2MSharedPreferences.getDisableVersionCheck.
                        boolean disableVersionCheck = ((CheckBox) findViewById(R.id.disable_version_check)).isChecked();

                        // Get rate and review settings from the fields and save
                        int minSuccessfulMeetings;
                        int minMeetingLength;
                        int minRecurrenceMeetingTime;
                        // All three numbers are parsed before any setter runs. One bad field, such
                        // as an empty box, "2.5" or a value beyond the int range, makes
                        // Integer.parseInt throw, and the return below leaves every setting
                        // unchanged. Negative whole numbers are accepted.
                        try
                        {
                            minSuccessfulMeetings = Integer.parseInt(_minSuccessfulMeeting.getText().toString());
                            minMeetingLength = Integer.parseInt(_minMeetingLength.getText().toString());
                            minRecurrenceMeetingTime = Integer.parseInt(_rateAgainAfter.getText().toString());
                        }
                        catch (NumberFormatException e)
                        {
                            displayAlertDialog(ERROR_TITLE, "Rate criteria must be whole numbers");
                            return;
                        }

                        // Logs the chosen certificate type, broker and parsed criteria at debug
                        // level before anything is stored.
                        Log.debug(" certificate type " + certificateTypeStr);
                        Log.debug(" Default broker   " + legacyBrokerURL);
                        Log.debug(" minSucessfulMeetings      " + minSuccessfulMeetings);
                        Log.debug(" minMeetingLength " + minMeetingLength);
                        Log.debug(" minRecurrenceMeetingTime  " + minRecurrenceMeetingTime);

                        // Stores the certificate type as the spinner's label string. onCreate
                        // preselects the spinner from G2MDebugSetting.getCertificateType.
                        G2MDebugSetting.setCertificateType(certificateTypeStr);

                        // Each URL goes to two places: G2MSharedPreferences, and the live
                        // COLServicesURL instance that onCreate reads from. Reopening this screen
                        // in the same process therefore shows the values just saved.
                        G2MSharedPreferences.setDefaultBroker(legacyBrokerURL);
                        COLServicesURL.getInstance().setLegacyBrokerURL(legacyBrokerURL);

                        G2MSharedPreferences.setDefaultGlobalAuthURI(authURI);
                        COLServicesURL.getInstance().setGlobalAuthURI(authURI);

                        G2MSharedPreferences.setDefaultGlobalMeetingService(globalMeetingSvcURL);
                        COLServicesURL.getInstance().setGlobalMeetingURL(globalMeetingSvcURL);

                        G2MSharedPreferences.setDefaultGlobalWebinarService(globalWebinarSvcURL);
                        COLServicesURL.getInstance().setGlobalWebinarURL(globalWebinarSvcURL);

                        G2MSharedPreferences.setDefaultVideoService(videoSvcURL);
                        COLServicesURL.getInstance().setVideoURL(videoSvcURL);

                        G2MSharedPreferences.setDefaultLoggingService(loggingSvcURL);
                        COLServicesURL.getInstance().setLoggingURL(loggingSvcURL);

                        G2MSharedPreferences.setDefaultMobileService(mobileSvcURL);
                        COLServicesURL.getInstance().setMobileURL(mobileSvcURL);

                        G2MSharedPreferences.setDefaultDialoutService(dialoutSvcURL);
                        COLServicesURL.getInstance().setDialoutURL(dialoutSvcURL);

                        G2MSharedPreferences.setDefaulttNPSProSurvey(tNPSSurveyURL);
                        COLServicesURL.getInstance().settNPSSurveyURL(tNPSSurveyURL);

                        // The single tNPS field feeds both the pro and the free survey preference.
                        // onCreate fills it from gettNPSProSurveyUrl.
                        G2MSharedPreferences.setDefaulttNPSFreeSurvey(tNPSSurveyURL);
                        COLServicesURL.getInstance().settNPSSurveyURL(tNPSSurveyURL);

                        G2MSharedPreferences.setDefaultLabsSurvey(labsSurveyURL);
                        COLServicesURL.getInstance().setLabsSurveyURL(labsSurveyURL);
                                                
                        // The version check flag is both stored in preferences and applied at once
                        // to the VersionCheck instance.
                        G2MSharedPreferences.setDisableVersionCheck(disableVersionCheck);                        
                        VersionCheck.getInstance().setDisable(disableVersionCheck);

                        // Stored as the spinner label. onCreate preselects the systems spinner
                        // from G2MDebugSetting.getSelectedEnvironment.
                        G2MDebugSetting.setEnvironment(env);
                        // Stored as the parsed ints. onCreate turns them back into text with
                        // String.valueOf.
                        G2MSharedPreferences.setMinSuccessfulMeetingCriterion(minSuccessfulMeetings);
                        G2MSharedPreferences.setMinMeetingDurationCriterion(minMeetingLength);
                        G2MSharedPreferences.setRateIntervalCriterion(minRecurrenceMeetingTime);

                        // Closes the screen only after every setting above has been written.
                        finish();
                    }
                    else
                    {
                        // Shown with the screen left open, so the user can retype the pass key.
                        displayAlertDialog(ERROR_TITLE, PASS_KEY_MISMATCH_ERROR);
                    }
                    break;
                
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The layout must be set before any findViewById call below, since each cast assumes the
        // view exists in g2m_debug.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.g2m_debug);

        setTitle("Debug Settings");

        // Read first so the certificate spinner can be preselected with it.
        String certificateType = G2MDebugSetting.getCertificateType();
        Log.debug("Current Certificate Type= " + certificateType);

        G2MDebugSetting.getLoggingLevel();

        _systemsSpinner = (Spinner) findViewById(R.id.systems);
        // Runs before the URL fields below are assigned. The posted listener in
        // populateSpinnerWithArray cannot reach configureSystem until onCreate has returned and
        // those fields exist.
        populateSpinnerWithArray(_systemsSpinner, Environment.toStringArray(), G2MDebugSetting.getSelectedEnvironment());

        _certificateSpinner = (Spinner) findViewById(R.id.certificate);
        populateSpinnerWithArray(_certificateSpinner, CertType.toStringArray(), certificateType);

        // The fields start from the current COLServicesURL values rather than from the defaults
        // that restoreDefaults writes.
        String legacyBrokerURL = COLServicesURL.getInstance().getLegacyBrokerURL();
        _legacyBrokerEditTxt = (EditText) findViewById(R.id.default_broker);
        _legacyBrokerEditTxt.setText(legacyBrokerURL);

        String globalMeetingServiceURL = COLServicesURL.getInstance().getGlobalMeetingURL();
        _globalMeetingSvcEditTxt = (EditText) findViewById(R.id.default_global_meeting_service);
        _globalMeetingSvcEditTxt.setText(globalMeetingServiceURL);

        String globalWebinarURL = COLServicesURL.getInstance().getGlobalWebinarURL();
        _globalWebinarSvcEditTxt = (EditText) findViewById(R.id.default_global_webinar_service);
        _globalWebinarSvcEditTxt.setText(globalWebinarURL);

        String videoURL = COLServicesURL.getInstance().getVideoURL();
        _videoSvcEditTxt = (EditText) findViewById(R.id.default_video_service);
        _videoSvcEditTxt.setText(videoURL);

        String mobileURL = COLServicesURL.getInstance().getMobileURL();
        _mobileDevicesSvcEditTxt = (EditText) findViewById(R.id.default_mobile_service);
        _mobileDevicesSvcEditTxt.setText(mobileURL);

        String loggingURL = COLServicesURL.getInstance().getLoggingURL();
        _loggingSvcEditTxt = (EditText) findViewById(R.id.default_logging_service);
        _loggingSvcEditTxt.setText(loggingURL);

        String dialoutURL = COLServicesURL.getInstance().getDialoutURL();
        _dialoutSvcEditTxt = (EditText) findViewById(R.id.default_dialout_service);
        _dialoutSvcEditTxt.setText(dialoutURL);

        String tNPSSurveyURL = COLServicesURL.getInstance().gettNPSProSurveyUrl();
        _tNPSSurveyEditTxt = (EditText) findViewById(R.id.default_tnps_survey);
        _tNPSSurveyEditTxt.setText(tNPSSurveyURL);

        String labsSurveyURL = COLServicesURL.getInstance().getLabsSurveyURL();
        _labsSurveyEditTxt = (EditText) findViewById(R.id.default_labs_survey);
        _labsSurveyEditTxt.setText(labsSurveyURL);

        // Listen to the button click
        Button button = (Button) findViewById(R.id.Ok_button);
        // A new ButtonClickListener whose onClick acts only on the OK button id.
        button.setOnClickListener(new ButtonClickListener());

        // Set the checkbox to the current state
        ((CheckBox) findViewById(R.id.disable_version_check)).setChecked(G2MSharedPreferences.getDisableVersionCheck());
        
        // Show the current auth URI
        String globalAuthURI = COLServicesURL.getInstance().getGlobalAuthURI();
        // The last URL field assigned, still inside onCreate and so before the posted spinner
        // listener can call configureSystem.
        _authURIEditTxt = (EditText) findViewById(R.id.default_global_auth_uri);
        _authURIEditTxt.setText(globalAuthURI); 

        // Get a handle to the rate app check box
        _rateAppCheck = (CheckBox) findViewById(R.id.rate_app_check);
        // Listen for changing state
		_rateAppCheck.setOnCheckedChangeListener(this);

		// Shows the stored criteria as text. Editing them has no effect until OK parses and saves
		// them.
		_minSuccessfulMeeting = (EditText) findViewById(R.id.default_min_successful_meetings);
        _minSuccessfulMeeting.setText(String.valueOf(G2MSharedPreferences.getMinSuccessfulMeetingCriterion()));
        
        _minMeetingLength = (EditText) findViewById(R.id.default_min_meeting_duration);
        _minMeetingLength.setText(String.valueOf(G2MSharedPreferences.getMinMeetingDurationCriterion()));

        _rateAgainAfter = (EditText) findViewById(R.id.default_rate_interval);
        _rateAgainAfter.setText(String.valueOf(G2MSharedPreferences.getRateIntervalCriterion()));
        
    }

    /**
     * Shared by both spinners. Only the systems spinner reconfigures the fields; a certificate
     * selection, including one made by configureSystem, falls to the default branch.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        switch (parent.getId())
        {
            case R.id.systems:
                // Replaces any URL edits the user has made with the defaults plus the chosen
                // environment's overrides.
                configureSystem(parent.getItemAtPosition(position).toString());
                break;

            default:
                break;
        }

        // Set the text color of the selected item.
        ((TextView) parent.getChildAt(0)).setTextColor(Color.BLACK);
    }

    /**
     * Required by the listener interface. Losing the selection leaves the fields as they are.
     */
    public void onNothingSelected(AdapterView<?> parent)
    {
    }

	@Override
	public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
	{
		// The criteria container is visible only while the box is checked. GONE also removes its
		// space from the layout. Because this runs only on a change, the starting visibility comes
		// from the layout resource.
		View criteria = findViewById(R.id.rate_app_criteria);
		if ( isChecked )
		{
			criteria.setVisibility( View.VISIBLE );
		}
		else
		{
			criteria.setVisibility( View.GONE );
		}
	}
}
