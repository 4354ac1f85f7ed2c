/*
 * Presents two toggles, mute upon joining and view screen, each as a clickable row plus its own
 * checkbox, and keeps them in step with PreferenceStore. onResume loads both stored values into
 * the checkboxes and descriptions and keeps the view screen value in viewScreenOn. Clicks write
 * each change to the store straight away. onPause compares the stored view screen value with the
 * one read at resume and notifies the application with event 14 when they differ, then writes the
 * mute value again. Preference errors are logged and the defaults stay in place. When the
 * application reports view screen as unavailable, its row and checkbox are disabled and greyed.
 */
package com.seltaren.android.presentation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;

import unnamed.AppLogger;
import unnamed.PreferenceStore;

/**
 * Fragment for the meeting options: mute upon joining and view screen.
 */
public class MeetingOptionsFragment extends Fragment implements View.OnClickListener {

    private RelativeLayout viewScreenItem;

    private RelativeLayout muteUponJoiningItem;

    private CheckBox viewScreenCheckBox;

    private CheckBox muteCheckBox;

    private TextView viewScreenDescription;

    /**
     * Holds the value read in onResume; clicks do not change it, so onPause can detect that the
     * stored value has changed since then.
     */
    boolean viewScreenOn = false;

    /**
     * Tracks the current mute choice and is written to the store again in onPause.
     */
    private boolean muteUponJoin = false;

    View rootView = null;

    /**
     * TextView to contain the description of the
     * {@link MeetingOptionsFragment#muteCheckBox}
     */
    private TextView muteDescription = null;

    /**
     * State of the clicked checkBox before the click is handled
     */
    private boolean muteChecked;

    /**
     * This method writes the value of {@link #muteUponJoin} in
     * PreferenceStore
     */
    private void persistMuteUponJoin(boolean muteUponJoinPref) {
        try {

            // The store is only written when its value actually differs.
            if (PreferenceStore.isMuteUponJoin() != muteUponJoinPref) {
                PreferenceStore.setMuteUponJoin(muteUponJoinPref);
            }

        } catch (Exception e) {
            // Errors are logged and swallowed, so a click never throws.
            AppLogger.logError("Exception while setting value to shared preference:"
                    + e.getMessage());
        }
    }

    /**
     * This method update the view screen option
     *
     * @param viewScreenOptionValue
     *            true / false for view screen option
     */
    private void updateViewScreen(boolean viewScreenOptionValue) {
        if (viewScreenOptionValue) {
            viewScreenDescription.setText(R.string.View_Screen_descrip_On);
        } else {
            viewScreenDescription.setText(R.string.View_Screen_descrip_Off);
        }

        // setChecked does not fire the OnClickListener, so this cannot loop back into onClick.
        viewScreenCheckBox.setChecked(viewScreenOptionValue);
        persistViewScreen(viewScreenOptionValue);
    }

    /**
     * This method stores viewScreen preference to persistence store
     *
     * @param viewScreenOption
     */
    private void persistViewScreen(boolean viewScreenOption) {
        try {
            if ((PreferenceStore.isViewScreenOn()) != viewScreenOption) {

                PreferenceStore.setViewScreenOn(viewScreenOption);
            }
        } catch (Exception e) {
            AppLogger.logError("Exception while setting value to shared preference:"
                    + e.getMessage());
        }
    }

    /**
     * updateMuteUponJoin method update the viewobject according to values
     *
     * @param muteOption
     *            mute Upon join option
     */
    private void updateMuteUponJoin(boolean muteOption) {

        if (muteOption) {
            muteDescription.setText(R.string.Mute_upon_join_descrip_active);
        } else {
            muteDescription.setText(R.string.Mute_upon_join_descrip_inactive);
        }
        this.muteUponJoin = muteOption;
        muteCheckBox.setChecked(muteOption);

        persistMuteUponJoin(muteOption);
    }

    @Override
    public void onClick(View v) {
        // A row click leaves its checkbox unchanged, so the current state is inverted: checked
        // true becomes false. A checkbox click has already toggled the box, so its new state is
        // used as it is.
        switch (v.getId()) {
            case R.id.mute_upon_joining_Item:
                muteChecked = muteCheckBox.isChecked();
                updateMuteUponJoin(!muteChecked);
                break;

            case R.id.view_Screen_Item:
                muteChecked = viewScreenCheckBox.isChecked();
                updateViewScreen(!muteChecked);
                break;

            case R.id.mute_on_off_checkbox:
                muteChecked = muteCheckBox.isChecked();
                updateMuteUponJoin(muteChecked);
                break;

            case R.id.viewScreen_on_off_checkbox:
                muteChecked = viewScreenCheckBox.isChecked();
                updateViewScreen(muteChecked);
                break;

            default:
                AppLogger.logWarning("Invalid case is reached");
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.meetingoptions_fragment,
                container, false);

        viewScreenItem = (RelativeLayout) rootView
                .findViewById(R.id.view_Screen_Item);

        muteUponJoiningItem = (RelativeLayout) rootView
                .findViewById(R.id.mute_upon_joining_Item);
        // Both the rows and the checkboxes route to this fragment's onClick.
        muteUponJoiningItem.setOnClickListener(this);

        viewScreenItem.setOnClickListener(this);

        viewScreenDescription = (TextView) rootView
                .findViewById(R.id.view_screen_descrip_on);

        muteDescription = (TextView) rootView
                .findViewById(R.id.mute_upon_join_descrip);

        muteCheckBox = (CheckBox) rootView
                .findViewById(R.id.mute_on_off_checkbox);

        muteCheckBox.setOnClickListener(this);

        viewScreenCheckBox = (CheckBox) rootView
                .findViewById(R.id.viewScreen_on_off_checkbox);

        viewScreenCheckBox.setOnClickListener(this);

        viewScreenDescription = (TextView) rootView
                .findViewById(R.id.view_screen_descrip_on);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        /*
         * notify the application if the stored view screen value differs
         * from the value read in onResume
         */
        try {
            // Example: resume read false and the user turned view screen on, so the store holds
            // true, which is not false, and event 14 is sent.
            if (PreferenceStore.isViewScreenOn() != viewScreenOn) {
                G2MApplication.instance.notifyEvent(14);
            }

        } catch (Exception e) {
            AppLogger
                    .logError("Exception while getting value from shared preference:"
                            + e.getMessage());
        }

        // Writes the mute choice again on every pause; the write is skipped when the store already
        // matches.
        persistMuteUponJoin(muteUponJoin);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Stays false if reading the preference fails.
        boolean isMuteOnJoin = false;
        try {
            isMuteOnJoin = PreferenceStore.isMuteUponJoin();

        } catch (Exception e) {
            AppLogger
                    .logError("Exception while getting value from shared preference:"
                            + e.getMessage());
        }

        if (isMuteOnJoin) {
            muteCheckBox.setChecked(true);
            muteDescription.setText(R.string.Mute_upon_join_descrip_active);
            muteUponJoin = true;
        } else {
            muteCheckBox.setChecked(false);
            muteDescription.setText(R.string.Mute_upon_join_descrip_inactive);
            muteUponJoin = false;

        }

        try {

            // If this read throws, viewScreenOn keeps its earlier value, which is false at first.
            viewScreenOn = PreferenceStore.isViewScreenOn();

        } catch (Exception e) {
            AppLogger
                    .logError("Exception while getting value from shared preference:"
                            + e.getMessage());
        }
        if (viewScreenOn == true) {
            viewScreenDescription.setText(R.string.View_Screen_descrip_On);
            viewScreenCheckBox.setChecked(true);
        } else {
            viewScreenDescription.setText(R.string.View_Screen_descrip_Off);
            viewScreenCheckBox.setChecked(false);
        }

        // Text color used to grey out the view screen option when it is disabled.
        int color = getResources().getColor(R.color.settingTextColor_clicked);

        /*
         * disable the view screen option if it is not available
         */
        if (!G2MApplication.instance.isViewScreenAvailable()) {
            viewScreenItem.setEnabled(false);
            viewScreenCheckBox.setEnabled(false);
            viewScreenDescription.setTextColor(color);
            // This label is looked up through the activity rather than rootView.
            TextView viewscreentext = (TextView) getActivity().findViewById(
                    R.id.viewscreentext);
            viewscreentext.setTextColor(color);
        }

    }

}
