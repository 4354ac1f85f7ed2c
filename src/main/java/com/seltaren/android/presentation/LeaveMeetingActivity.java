/*
 * Shows the screen after leaving a meeting: a subtitle chosen from an int extra in the launching
 * intent, a New Meeting button, a Product Feedback button and an options menu. updateSubTitle sets
 * isAttendeeLeft and connectionLost from that extra. onResume uses connectionLost to show an error
 * dialog once. The New Meeting handler uses isAttendeeLeft to decide whether the meeting id is
 * kept for a rejoin or cleared. Both New Meeting and Back end by shutting the application down and
 * killing the process. When the base class reports isRecreated, onCreate stops right after setting
 * the layout, so the views, listeners and menu controls stay unset.
 */
package com.seltaren.android.presentation;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;

import unnamed.AlertDialogBuilder;
import unnamed.AppLogger;
import unnamed.ErrorLogger;
import unnamed.MeetingControls;
import unnamed.MeetingControlsFactory;
import unnamed.PreferenceStore;

/**
 * User Interface Controller Activity for the Leave Meeting screen. Allows the
 * user to start a new meeting or to send product feedback.
 */
public class LeaveMeetingActivity extends UIControllerChildActivity{

    /** Tag name for AppLogger */
    private static final String TAG = LeaveMeetingActivity.class.getName();

    /** new Meeting button object */
    private Button newMeetingButton = null;

    /** Product feedback Button object */
    private Button feedbackButton = null;

    /** menu controls object */
    private MeetingControls meetingControls;

    /** Subtitle */
    private TextView subTitleView = null;

    /**
     * True when the intent has no extras or carries code 22 or 2001; New Meeting then uses the
     * ReJoin launch mode and keeps the meeting id.
     */
    boolean isAttendeeLeft = false;

    /**
     * Set only for code 2001 and cleared after onResume shows the dialog, so the dialog appears
     * once.
     */
    private boolean connectionLost = false;

    private void showErrorDialog(String title, String message, String buttonText) {

        // A shared builder is configured and then shown with a single positive button and no click
        // callback.
        AlertDialogBuilder builder = AlertDialogBuilder.getInstance();
        builder.setTitle(title);
        builder.setButtonText(buttonText);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.show(this, DialogInterface.BUTTON_POSITIVE, message,
                null);
    }

    /**
     * Update the subtitle
     */
    private void updateSubTitle() {
        Intent i = getIntent();
        // A missing intent or missing extras is handled like a user who left: that subtitle is
        // shown and a rejoin stays possible.
        if (i == null || i.getExtras() == null) {
            // We failed to get the intent or intent has no information for us.
            isAttendeeLeft = true;
            subTitleView.setText(R.string.Attende_Left_Meeting);
        } else {

            // Bundle.getInt returns 0 when the key is absent, which falls to the default case.
            int subTitleType = i.getExtras().getInt("android.intent.action.VIEW");

            switch (subTitleType) {
                case 12:
                    subTitleView.setText(R.string.Organizer_Ends_Meeting);
                    this.isAttendeeLeft = false;
                    break;
                case 9008:
                    subTitleView.setText(R.string.Participant_Me_Dismissed_Title);
                    this.isAttendeeLeft = false;
                    break;

                // Codes 22 and 2001 show the same subtitle, and only 2001 also schedules the error
                // dialog.
                case 22:
                    this.isAttendeeLeft = true;
                    subTitleView.setText(R.string.Lost_Connection_Title);
                    break;
                case 2001:
                    this.isAttendeeLeft = true;
                    subTitleView.setText(R.string.Lost_Connection_Title);
                    this.connectionLost = true;
                    break;
                default:
                    // Unknown codes keep the subtitle text from the layout and take the normal,
                    // non-rejoin path.
                    this.isAttendeeLeft = false;
                    break;
            }
        }

    }

    private void saveMeetingId() {
        try {
            // A failure is only logged, so the caller still goes on to exit.
            PreferenceStore.saveMeetingId(G2MApplication.meetingId);
        } catch (Exception e) {
            ErrorLogger.logException("Unable to persist meeting ID !!",
                    e);
        }
    }

    private void clearMeetingId() {
        try {
            // Clearing is done by storing an empty string; failures are logged the same way as in
            // saveMeetingId.
            PreferenceStore.saveMeetingId("");
        } catch (Exception e) {
            ErrorLogger.logException("Unable to persist meeting ID !!",
                    e);
        }
    }

    private void exitApplication() {

        // The application is shut down before the process is killed; killing the own pid ends the
        // process, so nothing after this call runs in the caller.
        G2MApplication.instance.shutdown();

        Process.killProcess(Process.myPid());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.leavemeeting);

        // On recreation the rest of setup is skipped, which leaves the view fields and
        // meetingControls null.
        if (isRecreated) {
            return;
        }

        subTitleView = (TextView) findViewById(R.id.sub_title);
        // update the subtitle
        updateSubTitle();

        ButtonClickListener listener = new ButtonClickListener();

        newMeetingButton = (Button) findViewById(R.id.NewMeeting);
        newMeetingButton.setOnClickListener(listener);

        feedbackButton = (Button) findViewById(R.id.ProductFeedback);
        feedbackButton.setOnClickListener(listener);

        // The controls are attached to the root layout and initialized here, before
        // onCreateOptionsMenu can use them.
        meetingControls = MeetingControlsFactory.create(this,
                (ViewGroup) findViewById(R.id.leavemeetinglayout));
        meetingControls.initialize();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // In a meeting the meeting controls build the menu; otherwise only a Settings item is
        // added.
        if (G2MApplication.instance.isInMeeting()) {
            meetingControls.createOptionsMenu(this, menu);
            meetingControls.updateMenuItems();
        }else{
            // Add Settings
            MenuItem item = menu.add(0, R.id.setting_menu_item, 0,
                    R.string.Settings);
            item.setIcon(R.drawable.icon_gear);
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean bEventHandled = false;

        switch (keyCode) {

            case KeyEvent.KEYCODE_MENU:
                // Menu presses are refused before any default handling runs.
                return false;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Down from Feedback moves focus to New Meeting, and Up from New Meeting moves it
                // to Feedback; with any other focus the key goes to the default handling.
                if (feedbackButton != null && feedbackButton.isFocused()) {
                    newMeetingButton.requestFocus();
                    bEventHandled = true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
                if (newMeetingButton != null && newMeetingButton.isFocused()) {
                    feedbackButton.requestFocus();
                    bEventHandled = true;
                }
                break;

            case KeyEvent.KEYCODE_BACK:
                // The stored meeting id is cleared and the process ends inside exitApplication, so
                // the code after the switch is not reached.
                clearMeetingId();
                exitApplication();
                break;

        }
        if (bEventHandled) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);

        }

    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {

        switch (keyCode) {

            case KeyEvent.KEYCODE_MENU:
                // A long Menu press is consumed so it has no further effect.
                return true;
            default:
                return super.onKeyLongPress(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The base result is ignored; the return value comes only from this switch.
        super.onOptionsItemSelected(item);

        boolean retval = true;

        switch (item.getItemId()) {
            case R.id.setting_menu_item:
                Intent i = new Intent(this, ApplicationSettingsActivity.class);
                startActivity(i);
                break;

            default:
                retval = false;
                AppLogger.logError(TAG + ": Unexpected item selected");
                break;
        }
        return retval;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // connectionLost is reset after showing, so for code 2001 the first resume shows the
        // dialog and later resumes show nothing.
        if (!isRecreated) {
            if (connectionLost) {
                showErrorDialog(getString(R.string.Lost_Connection_Title),
                        getString(R.string.Lost_Connection_Undetermined_Error),
                        getString(R.string.Close_button));
                connectionLost = false;
            }
        }
    }

    /** onStart Activity Method **/
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Handles button click events for New Meeting and Send Feedback buttons
     */
    private class ButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

           switch(v.getId()){

              case  R.id.NewMeeting:{
                    // When the user left, ReJoin mode is set and the current meeting id is
                    // persisted; otherwise Normal mode is set and both the globals and the stored
                    // id are cleared.
                    if (isAttendeeLeft) {
                        G2MApplication.launchMode =G2MApplication.LaunchMode.ReJoin;
                        saveMeetingId();
                    } else {
                        G2MApplication.launchMode =G2MApplication.LaunchMode.Normal;

                        // Reset globals to init state.
                        G2MApplication.meetingCode = "";
                        G2MApplication.meetingId = "";

                        clearMeetingId();
                    }

                    // Both branches end the process, so this screen never returns to a meeting by
                    // itself.
                    exitApplication();

                    break;
                }

            case R.id.ProductFeedback:{

                // Feedback opens a new activity and leaves this one in place.
                Intent intent = new Intent(LeaveMeetingActivity.this, ProductFeedbackActivity.class);
                startActivity(intent);
                break;
            }

            default:
                AppLogger.logError(TAG + ": Invalid case reached in onClick");
                break;
           }
        }
    }
}
