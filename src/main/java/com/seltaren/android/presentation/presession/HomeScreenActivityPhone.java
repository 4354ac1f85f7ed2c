/*
 * Phone join screen: a ViewPager with a join page at index 0 and a host page at index 1, plus Join
 * and Host buttons that switch between them. A button click, a swipe or the saved initial view all
 * lead to setMode. setMode records the mode before it moves the pager, so the page-selected
 * callback this triggers finds no change and stops. Session callbacks only refresh the adapter on
 * the UI thread, and they are registered only between onResume and onPause. An action code in the
 * intent extras is passed to handleMessage2 once in onResume and then overwritten; a
 * recent-meetings result marks its intent so its code is skipped.
 */
package com.seltaren.android.presentation.presession;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Scroller;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.android.presentation.ApplicationSettingsActivity;
import com.seltaren.android.presentation.RecentMeetingsActivityPhone;
import com.seltaren.android.presentation.UIControllerChildActivity;
import com.google.inject.Inject;

import java.lang.reflect.Field;

import roboguice.inject.InjectView;

import unnamed.DialogHelper;
import unnamed.Log2;
import unnamed.Log3;
import unnamed.MeetingInfoModelImpl;
import unnamed.PresessionPagerAdapter;
import unnamed.SecurePrefs;
import unnamed.SessionControl;
import unnamed.SessionControl.SessionStageListener;

/**
 * @class HomeScreenActivityPhone
 * <p/>
 * The UIController for the phone version of the join screen
 */
public class HomeScreenActivityPhone extends UIControllerChildActivity
        implements View.OnClickListener, SessionStageListener {
    /**
     * Prefix for the unexpected-menu-item log line.
     */
    private static final String TAG = HomeScreenActivityPhone.class.getName();
    /**
     * Null until onCreate calls setMode, so the first switchMode never returns early.
     */
    private Mode mode;

    enum Mode {
        JOIN, HOST
    }

    @Inject
    private PresessionPagerAdapter adapter;

    @Inject
    private JoinMeetingFragment joinFragment;

    @Inject
    private LoginFragment loginFragment;

    @Inject
    private SessionControl sessionManager;

    @InjectView(R.id.viewpager)
    private ViewPager pager;

    @InjectView(R.id.Join_Button)
    private Button joinButton;

    @InjectView(R.id.Host_Button)
    private Button hostButton;

    /**
     * @param newMode Mode the screen will be
     */
    private void setMode(Mode newMode) {
        // Assigned before setCurrentItem, because the pager then calls onPageSelected, whose
        // switchMode sees the same mode and returns. For example, Host click gives mode = HOST,
        // then setCurrentItem(1), then onPageSelected(1), then switchMode(HOST), which returns at
        // once.
        mode = newMode;

        DialogHelper.hideKeyboard(this);
        // The button for the current mode is disabled and the other is enabled, so only a real
        // switch can be clicked.
        if (newMode == Mode.JOIN) {
            pager.setCurrentItem(0);
            joinButton.setEnabled(false);
            hostButton.setEnabled(true);
        } else if (newMode == Mode.HOST) {
            pager.setCurrentItem(1);
            joinButton.setEnabled(true);
            hostButton.setEnabled(false);
        }
    }

    /**
     * The state of the screen changed and we need to update the pager
     * adapter.
     * <p/>
     * Notify data set changed should not be called from off the UI thread.
     */
    private void refreshAdapter() {
        runOnUiThread(new Runnable() {

            public void run() {
                adapter.notifyDataSetChanged();
            }

        });
    }

    /**
     * @param newMode Mode we will switch to
     */
    public void switchMode(Mode newMode) {
        // This return also ends the re-entry from onPageSelected after setMode has moved the
        // pager.
        if (newMode == mode) {
            //case: No need to do anything.
            return;
        }

        setMode(newMode);

        // Going to JOIN without a login clears the login page's fields, and going to HOST lets the
        // join fragment react. JOIN while logged in does nothing more.
        if ((newMode == Mode.JOIN) && !sessionManager.isLoggedIn()) {
            loginFragment.clearFields();
        } else if (newMode == Mode.HOST) {
            joinFragment.onHostModeSelected();
        }

    }

    @Override
    public boolean handleMessage2(Message message) {
        // Always reports the message as handled, whatever super returned.
        super.handleMessage2(message);

        return true;
    }

    @Override
    public void onSessionUpdated() {
        refreshAdapter();
    }

    @Override
    public void onSessionRefreshed() {
        refreshAdapter();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            // Request code 1 matches the startActivityForResult call made for the recent meetings
            // button.
            case 1:
                // get the meeting code that was sent back an activity result if the user has
                // clicked on a recent meeting
                if (resultCode == Activity.RESULT_OK) {
                    String meetingId = intent.getStringExtra("meeting_id");
                    // Dashes are stripped; for example, "123-456-789" becomes "123456789".
                    MeetingInfoModelImpl.getInstance().setMeetingId(
                            meetingId.replaceAll("-", ""));

                    // marks the intent so that onResume does not dispatch it as a message
                    intent.putExtra("android.intent.action.VIEW",
                            18);
                    // onResume runs after this result and reads the intent, so setIntent makes it
                    // see code 18 and skip dispatching.
                    setIntent(intent);
                }
                break;
            default:
                break;
        }
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.Join_Button:
                switchMode(Mode.JOIN);
                break;
            case R.id.Host_Button:
                switchMode(Mode.HOST);
                break;
            case R.id.JoinMeetingRecentMeetingsButton:
                Intent recentMeetingsIntent = new Intent(this,
                        RecentMeetingsActivityPhone.class);
                startActivityForResult(recentMeetingsIntent, 1);
                break;
            default:
                Log3.log(
                        "Default case for onClick() reached, this should not happen.",
                        new Exception());
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log2.debug("HomeScreeinActivityPhone.onCreate() called");

        // Without a live launcher activity, message -2 is handled and the screen is marked to
        // finish. The layout is never set, so onResume skips its work through finishRequested.
        if (G2MApplication.launcherActivity == null
                || G2MApplication.launcherActivity.isFinishing()) {
            Message message = new Message();
            message.what = -2;
            handleMessage2(message);
            finishRequested = true;
        } else {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.homescreen);
            DialogHelper.hideKeyboard(this);

            joinButton.setOnClickListener(this);
            hostButton.setOnClickListener(this);
            pager.setAdapter(adapter);

            // Swipes reach switchMode through PageChangeListener, just as the buttons do.
            pager.setOnPageChangeListener(new PageChangeListener());

            //Use reflection to replace the scroller of the viewpager
            //so that programmatic scrolling is slower
            Field scrollerField;
            try {
                // Replaces ViewPager's private scroller by field name. If the field is missing or
                // inaccessible, the exception is logged and the default scroll speed stays.
                scrollerField = ViewPager.class.getDeclaredField("mScroller");
                scrollerField.setAccessible(true);

                Scroller slowScroller = new SlowScroller(this);
                scrollerField.set(pager, slowScroller);
            } catch (Exception e) {
                Log3.log("Error using reflection to set duration of programmatic scroll in viewpager", e);
            }

            // A stored view of 0 opens JOIN and any other value opens HOST. Calling setMode
            // directly skips switchMode's fragment resets.
            setMode(SecurePrefs.getInitialView() == 0 ? Mode.JOIN : Mode.HOST);

            //Check to see if the user has the 'Don't Keep Activities on'
            //developer option selected
            if (Settings.System.getInt(this.getContentResolver(),
                    Settings.System.ALWAYS_FINISH_ACTIVITIES, 0) == 1) {
                DialogHelper.showDontKeepActivitiesDialog(this);
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item id 1 is what onOptionsItemSelected maps to the settings screen.
        menu.add(0, 1, 0, R.string.Settings)
                .setIcon(R.drawable.icon_gear);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DialogHelper.dismissCurrentDialog();
        DialogHelper.dismissPendingDialog();
        if (sessionManager != null) {
            Log2.debug("HomeScreenActivity.onDestroy() called");
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        // D-pad keys are swallowed, and back is passed to the launcher activity as action 2 and
        // consumed. Other keys return false without calling super.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                consumed = true;
                break;
            case KeyEvent.KEYCODE_BACK:
                G2MApplication.launcherActivity.handleAction(2);
                consumed = true;
        }
        return consumed;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item 1 opens settings; any other id returns false and is logged.
        super.onOptionsItemSelected(item);
        boolean retVal = true;

        switch (item.getItemId()) {
            case 1:
                Intent intent = new Intent(this,
                        ApplicationSettingsActivity.class);
                startActivity(intent);
                break;
            default:
                retVal = false;

                Log2.info(TAG + ": Unexpected item selected");
                break;
        }

        return retVal;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The session listener is dropped while paused, so adapter refreshes happen only in the
        // foreground. The initial view is reset to 0, so the next creation opens JOIN unless it is
        // changed before then.
        sessionManager.removeListener(this);
        SecurePrefs.setInitialView(0);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!finishRequested) {
            sessionManager.addListener(this);
            Intent intent = getIntent();

            if (intent != null && intent.getExtras() != null) {
                // getInt gives 0 when the key is absent. Code 18 is the mark set in
                // onActivityResult and is not dispatched.
                int action = intent.getExtras().getInt(
                        "android.intent.action.VIEW");
                if (action != 18) {
                    Message message = new Message();
                    message.what = action;
                    handleMessage2(message);
                }

            }
            // The stored action becomes -1, so a later resume dispatches -1 instead of repeating
            // this action.
            intent.putExtra("android.intent.action.VIEW", -1);
            setIntent(intent);
            // Refreshing after re-registering picks up session changes made while the screen was
            // paused.
            refreshAdapter();
        }

    }

    class SlowScroller extends Scroller {
        public SlowScroller(Context context) {
            super(context);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            // Any scroll started without a duration gets 750 ms. The five-argument overload is not
            // overridden, so this call does not recurse.
            startScroll(startX, startY, dx, dy, 750);
        }
    }

    /**
     * @class PageChangeListener
     * <p/>
     * Listener for the viewpager, this will flip us to hosting
     * if the user swiped to host and to the join mode if swiped
     * to joining
     */
    class PageChangeListener implements ViewPager.OnPageChangeListener {

        public void onPageScrollStateChanged(int arg0) {
        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        public void onPageSelected(int position) {
            // The join fields are saved before the mode changes, but only while the fragment is
            // attached.
            if (joinFragment.isAdded()) {
                joinFragment.saveFieldValues();
            }

            switchMode(position == 0 ? Mode.JOIN : Mode.HOST);
        }

    }
}
