package com.seltaren.android.presentation;

import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.seltaren.android.gotomeeting.R;

import unnamed.AppLogger;
import unnamed.ErrorLogger;

/**
 * Activity that hosts the screen sharing fragment.
 *
 */
public class ScreenSharingActivity extends G2MBaseActivity {
    private ScreenSharingActivityFragment fragment;
    
    /**
     * Message -2 detaches the fragment from its share session before the base class sees the
     * message. The base result is returned either way.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == -2) {
            fragment.releaseSession();
        }
        return super.handleMessage(msg);
    }
    
    /**
     * Creates the activity.
     * @param savedInstanceState Bundle of values to use for the creation of the activity.
     */
    public void onCreate(Bundle savedInstanceState) {
        AppLogger.log("ScreenSharingActivity.onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screensharing);
        // This is looked up by layout id and is null if the layout has no such fragment.
        // handleMessage and onKeyDown use it without a check.
        fragment = (ScreenSharingActivityFragment) getSupportFragmentManager().findFragmentById(R.id.screensharing_fragment);
    }
    
        
    /**
     * Destroys this activity, logging any failure.
     */
    @Override
    protected void onDestroy() {
        // Lifecycle failures are logged and swallowed rather than propagated.
        try {
            AppLogger.log("ScreenSharingActivity.onDestroy()");
            super.onDestroy();
        } catch (Exception e) {
            ErrorLogger.log("ScreenSharingActivity().onDestroy()", e);
        }
    }
            
    /**
     * Handles the Back and D-pad up/down keys, passing them to the parent where needed.
     * @param keyCode The key that was pressed.
     * @param event   The key event that occurred.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For up and down, if nothing has focus, focus moves to the shared image. If the image
        // already has focus, the key goes to the parent activity. Back always goes to the parent.
        // Every other case falls through to the base class.
        boolean handled = false;
        switch(keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            {
                View f = this.getCurrentFocus();
                if (f == null) {
                    fragment.getImageView().requestFocus();
                    handled = true;
                } else if (f.equals(fragment.getImageView())) {
                    // getParent() is null unless this activity is embedded in another, so these
                    // keys assume a parent exists.
                    this.getParent().onKeyDown(keyCode, event);
                    handled = true;
                }
                break;
            }
            case KeyEvent.KEYCODE_DPAD_DOWN:
            if (getCurrentFocus() == null) {
                fragment.getImageView().requestFocus();
                handled = true;
            } else if (getCurrentFocus().equals(fragment.getImageView())) {
               this.getParent().onKeyDown(keyCode, event);
               handled = true;
            }
            break;
            case KeyEvent.KEYCODE_BACK:  
                this.getParent().onKeyDown(keyCode, event);
                handled = true;
                break;
        }
        return handled?handled:super.onKeyDown(keyCode, event);
    }
    
    /**
     * Starts this activity, logging any failure.
     */
    @Override
    protected void onStart() {
        try {
            AppLogger.log("ScreenSharingActivity.onStart()");
            super.onStart();
        } catch (Exception e) {
            ErrorLogger.log("ScreenSharingActivity().onStart)", e);
        }
    }

    /**
     * Stops this activity, logging any failure.
     */
    @Override
    protected void onStop() {
        try {
            AppLogger.log("ScreenSharingActivity.onStop()");
            super.onStop();
        } catch (Exception e) {
            ErrorLogger.log("ScreenSharingActivity().onStop()", e);
        }
    }
    
}
