/*
 * Shows the hallway screen by inflating a layout that holds a HallwayActivityFragment, and steers
 * D-pad focus between the organizer name and the subtitle row. Handler messages go to the base
 * class first, and only message 7 reaches the fragment, asking it to refresh the session details.
 * Up and down presses that leave the two focus targets, and every Back press, are forwarded to the
 * parent activity; all other keys fall back to the default handling. onCreate has to run before
 * any message or key arrives, because it resolves the fragment and the views the other methods
 * use.
 */
package com.seltaren.android.presentation;

import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;

import unnamed.AppLogger;

/**
 * Activity for the Hallway UI.
 */

public class HallwayActivity extends G2MBaseActivity {
    /** Tag name for AppLogger */
    private static final String TAG = HallwayActivity.class.getName();

    /**
     * Focus target for Down when nothing has focus; Up pressed while it has focus is forwarded to
     * the parent activity.
     */
    private LinearLayout subtitleLayout = null;

    /**
     * Resolved in onCreate from the inflated layout; handleMessage calls into it for message 7.
     */
    private HallwayActivityFragment fragment = null;

    /**
     * Focus target for Up when nothing has focus; Down pressed while it has focus is forwarded to
     * the parent activity.
     */
    private TextView organizerNameView = null;

    @Override
    public boolean handleMessage(Message msg) {

        // A true result from the base class means the message is already consumed, so the switch
        // is skipped.
        if (super.handleMessage(msg)) {
            return true;
        }

        boolean retVal = true;

        switch (msg.what) {
            case 7:
                // Refresh the session information
                fragment.refreshSessionInfo();
                break;
            default:
                AppLogger.logError(TAG + ": Unexpected handler message: " + msg.what);
                // Returning false tells the caller that this code was not consumed here.
                retVal = false;
                break;
        }

        return retVal;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hallway);
        // The fragment is declared in R.layout.hallway, so this lookup only works after
        // setContentView.
        fragment = ((HallwayActivityFragment) getSupportFragmentManager()
                .findFragmentById(R.id.hallway_fragment));
        // Reference objects to enable D-pad navigation.
        subtitleLayout = ((LinearLayout) findViewById(R.id.hallway_subtitle_layout));
        organizerNameView = (TextView) findViewById(R.id.organizername);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bEventHandled = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                View currentFocus = getCurrentFocus();
                // With no focused view, Up places focus on the organizer name instead of passing
                // the key on.
                if (currentFocus == null) {
                    organizerNameView.requestFocus();
                    bEventHandled = true;
                } else {
                    if (currentFocus.equals(subtitleLayout)) {
                        // The key is forwarded to the parent activity and still counted as
                        // handled, so the default handling never sees it.
                        getParent().onKeyDown(keyCode, event);
                        bEventHandled = true;
                    }
                }
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                currentFocus = getCurrentFocus();
                if (currentFocus == null) {
                    subtitleLayout.requestFocus();
                    bEventHandled = true;
                } else {
                    if (currentFocus.equals(organizerNameView)) {
                        getParent().onKeyDown(keyCode, event);
                        bEventHandled = true;
                    }
                }
                break;

            // Back is always forwarded to the parent activity and marked handled, so this
            // activity's default Back handling never runs.
            case KeyEvent.KEYCODE_BACK:
                getParent().onKeyDown(keyCode, event);
                bEventHandled = true;
                break;

        }
        if (bEventHandled) {
            return true;
        } else {
            // Covers keys outside the switch and Up or Down when focus is on some other view.
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
