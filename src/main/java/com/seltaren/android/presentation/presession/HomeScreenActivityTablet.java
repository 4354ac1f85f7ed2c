/*
 * Tablet join screen: a join fragment with side panels for settings, recent meetings and an
 * organizer bubble. Panel clicks go through hideContainers first and then reopen the chosen panel
 * only if it was closed, and toggleJoinPanel disables the join button while settings or the bubble
 * is visible. Touches on the root layout, and any the join fragment forwards through
 * setTouchListener, close the panels unless the session is busy. The session listener lives from
 * onCreate to onDestroy and the meeting-database listener only from onResume to onPause. A chosen
 * recent meeting is joined at once through onMeetingChanged.
 */
package com.seltaren.android.presentation.presession;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.android.presentation.RecentMeetingsFragment;
import com.seltaren.android.presentation.UIControllerChildActivity;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

import unnamed.DialogHelper;
import unnamed.Log2;
import unnamed.Log3;
import unnamed.MeetingDatabase;
import unnamed.MeetingDatabase.MeetingListener;
import unnamed.MeetingInfoModelImpl;
import unnamed.SecurePrefs;
import unnamed.SessionControl;
import unnamed.SessionControl.SessionStageListener;
import unnamed.SettingsNavigator;

/**
 * @class HomeScreenActivityTablet
 * <p/>
 * Controller for the join screen that is shown before the meeting starts running, for the tablet.
 */
public class HomeScreenActivityTablet extends UIControllerChildActivity
        implements View.OnClickListener, View.OnTouchListener, SessionStageListener, MeetingListener {

    @Inject
    private SessionControl sessionManager;

    @InjectView(R.id.OrganizerDropDown)
    private OrganizerBubble organizerBubble;

    @InjectView(R.id.settings_container)
    private View settingsContainer;

    @InjectView(R.id.recent_meetings_container)
    private View recentMeetingsContainer;

    @Inject
    private RecentMeetingsFragment recentMeetingsFragment;

    /**
     * Not injected: onCreate looks it up from the layout, so it is null until setContentView has
     * run.
     */
    private JoinMeetingFragment joinFragment;

    @Inject
    private SettingsNavigator displayHelper;

    @Inject
    private FragmentManager fragmentManager;

    /**
     * Shows and hides the container for the panels
     * (ie, the settings menu, organizer menu, recent meetings)
     *
     * @param container the container for the settings, organizer menu, etc
     */
    private void toggleView(View container) {
        //Save the current state and hide everything first
        int current = container.getVisibility();
        // Visibility is read before hideContainers sets it to GONE, and only a GONE container
        // reopens. Settings GONE becomes VISIBLE after the click; settings VISIBLE stays hidden,
        // so a second click closes it. An INVISIBLE container is left hidden.
        hideContainers();

        //If the item is hidden
        if (current == View.GONE) {
            container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Disables the join button while the given pane is visible, otherwise
     * refreshes the join state
     *
     * @param container the setting pane container
     */
    private void toggleJoinPanel(View container) {
        // Callers run this after toggling, so it sees the new visibility.
        if (container.getVisibility() == View.VISIBLE) {
            joinFragment.disableJoinButton();
        } else {
            joinFragment.refreshJoinState();
        }
    }

    /**
     * Hides the keyboard if the settings container or the organizer bubble is showing
     *
     * @return Whether or not one of them is showing
     */
    private boolean closeSettingsIfOpen() {
        boolean backConsumed = false;

        // Closes nothing itself. It only hides the keyboard and reports whether settings or the
        // bubble is showing, and callers save the join fields only when it returns false.
        if ((settingsContainer.getVisibility() == View.VISIBLE) || organizerBubble.isBubbleShowing()) {
            DialogHelper.hideKeyboard(HomeScreenActivityTablet.this);
            backConsumed = true;
        }

        return backConsumed;
    }

    /**
     * Hides the settings containers and the organizer bubble
     */
    private void hideContainers() {
        settingsContainer.setVisibility(View.GONE);
        recentMeetingsContainer.setVisibility(View.GONE);
        organizerBubble.hideBubble();
    }


    @Override
    public void onMeetingChanged(String meetingCode) {
        // Dashes are stripped and the join starts at once; for example, "123-456-789" becomes
        // "123456789".
        MeetingInfoModelImpl.getInstance().setMeetingId(
                meetingCode.replaceAll("-", ""));
        joinFragment.joinMeeting();
    }

    @Override
    public boolean handleMessage2(Message message) {
        // Always reports the message as handled.
        super.handleMessage2(message);

        return true;
    }

    @Override
    public void onMeetingRemoved() {
        // The fragment is added only on the first recent-meetings click, so it is refreshed only
        // once attached.
        if (recentMeetingsFragment.isAdded()) {
            recentMeetingsFragment.refreshMeetings();
        }
    }

    @Override
    public void onSessionUpdated() {
        // View changes are posted to the UI thread. An update hides the free-trial layout and a
        // refresh shows it again.
        runOnUiThread(new Runnable() {
            public void run() {
                findViewById(R.id.JoinMeetingFreeTrialLayout).setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onSessionRefreshed() {
        runOnUiThread(new Runnable() {
            public void run() {
                organizerBubble.toggleBubble();
                hideContainers();
                if (!closeSettingsIfOpen()) {
                    joinFragment.saveFieldValues();
                }

                // The bubble's visibility decides whether the join button is disabled.
                toggleJoinPanel(organizerBubble);

                findViewById(R.id.JoinMeetingFreeTrialLayout).setVisibility(View.VISIBLE);
            }
        });
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.Prejoin_Settings:
                // The bubble is closed, settings is toggled, the keyboard is hidden if settings
                // now shows, and the join button is disabled while settings is open.
                organizerBubble.hideBubble();
                toggleView(settingsContainer);
                closeSettingsIfOpen();
                toggleJoinPanel(settingsContainer);
                break;
            case R.id.Host_Organizer:
                // Read before hideContainers closes the bubble, so clicking an open bubble leaves
                // it closed and clicking a closed one opens it.
                boolean showing = organizerBubble.isBubbleShowing();
                hideContainers();
                if (!showing) {
                    organizerBubble.toggleBubble();
                }
                if (!closeSettingsIfOpen()) {
                    joinFragment.saveFieldValues();
                }

                toggleJoinPanel(organizerBubble);
                break;
            case R.id.JoinMeetingRecentMeetingsButton:
                // Added once with replace; later clicks only toggle the container.
                if (!recentMeetingsFragment.isAdded()) {
                    FragmentTransaction ft = fragmentManager.beginTransaction();

                    ft.replace(recentMeetingsContainer.getId(), recentMeetingsFragment);
                    ft.commit();
                }
                toggleView(recentMeetingsContainer);
                break;
            default:
                Log3.log("Default case for onClick() reached, this should not happen.", new Exception());
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log2.debug("HomeScreeinActivityTablet.onCreate() called");
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.homescreen);
        // The navigator fills the settings content, then the container stays hidden until the
        // settings button opens it.
        displayHelper.showSettings();
        settingsContainer.setVisibility(View.GONE);

        DialogHelper.hideKeyboard(this);
        ((RelativeLayout) findViewById(R.id.TabletHomeScreen)).setOnTouchListener(this);

        // Must be found before setTouchListener and before any callback that uses it.
        joinFragment = (JoinMeetingFragment) getSupportFragmentManager()
                .findFragmentById(R.id.joinmeeting_fragment);
        joinFragment.setTouchListener(this);
        organizerBubble.refresh();
        ((ImageView) findViewById(R.id.Prejoin_Settings)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.Host_Organizer)).setOnClickListener(this);

        // Registered for the whole activity lifetime and removed in onDestroy.
        sessionManager.addListener(this);

        if (Settings.System.getInt(this.getContentResolver(),
                Settings.System.ALWAYS_FINISH_ACTIVITIES, 0) == 1) {
            DialogHelper.showDontKeepActivitiesDialog(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DialogHelper.dismissCurrentDialog();
        DialogHelper.dismissPendingDialog();
        sessionManager.removeListener(this);
        organizerBubble.finalize();
        Log2.debug("HomeScreenActivityTablet.onDestroy() called");
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;

        // Back is always consumed and does nothing while the session is transitioning. With no
        // bubble, or with a busy session, it goes to launcher action 2; otherwise it only closes
        // the bubble. Other keys return false.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (!sessionManager.isTransitioning()) {
                    if (!organizerBubble.isBubbleShowing() || sessionManager.isBusy()) {
                        G2MApplication.launcherActivity.handleAction(2);
                    } else {
                        organizerBubble.hideBubble();
                        joinFragment.refreshJoinState();
                    }
                }

                consumed = true;
        }
        return consumed;
    }

    @Override
    public void onPause() {
        super.onPause();
        // An open bubble keeps the join button disabled across pause and resume.
        if (organizerBubble.isBubbleShowing()) {
            joinFragment.disableJoinButton();
        }
        // Meeting changes are heard only while the screen is resumed.
        MeetingDatabase.getInstance().removeListener(this);
        SecurePrefs.setInitialView(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (organizerBubble.isBubbleShowing()) {
            joinFragment.disableJoinButton();
        }
        MeetingDatabase.getInstance().addListener(this);
        Intent intent;
        // Every action is dispatched, including 0 when the key is absent, and then replaced by -1
        // so a later resume does not repeat it.
        if ((intent = getIntent()) != null
                && intent.getExtras() != null) {
            int action = intent.getExtras().getInt(
                    "android.intent.action.VIEW");
            Message message = new Message();
            message.what = action;
            handleMessage2(message);
        }
        intent.putExtra("android.intent.action.VIEW", -1);
        setIntent(intent);
    }

    /* (non-Javadoc)
     * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
     */
    public boolean onTouch(View arg0, MotionEvent arg1) {
        boolean consumed = false;

        // While the session is busy, the touch is consumed and the panels stay as they are.
        // Otherwise every panel closes, the join state is refreshed, and false is returned so the
        // views still get the touch.
        if (sessionManager.isBusy()) {
            consumed = true;
        } else {
            if (organizerBubble.isBubbleShowing()) {
                organizerBubble.hideBubble();
            }
            hideContainers();
            joinFragment.refreshJoinState();

            // The keyboard is hidden only for touches on the root layout or on a PreSessionLayout.
            if ((arg0 instanceof PreSessionLayout) || (arg0.getId() == R.id.TabletHomeScreen)) {
                DialogHelper.hideKeyboard(this);
            }
        }

        return consumed;
    }
}
