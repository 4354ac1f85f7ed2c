/*
 * A phone-layout in-session activity. On creation it inflates the insession layout, gives itself
 * to VoiceModel and asks the ReconnectionHandler to check the session state. The back key first
 * tries to pop the SettingsNavigator's panel stack. If nothing was popped, it opens the leave
 * dialog in the Hallway or WaitingRoom states, and only after that does the base class get the
 * key. Messages go to the ReconnectionHandler before the base class, onPause dismisses the dialer
 * dialog, and onDestroy unregisters the navigator and footer listeners.
 */
package com.seltaren.android.presentation;

import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;

import com.seltaren.android.gotomeeting.G2MApplication.AppState;
import com.seltaren.android.gotomeeting.R;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

import unnamed.DialerDialog;
import unnamed.InSessionFragmentController;
import unnamed.LeaveMeetingDialogs;
import unnamed.Log2;
import unnamed.ReconnectionHandler;
import unnamed.SettingsNavigator;
import unnamed.VoiceModel;

public class InSessionActivityPhone extends G2MBaseActivity {
    @Inject
    private SettingsNavigator sessionPanels;

    @Inject
    private LeaveMeetingDialogs leaveController;

    @Inject
    private ReconnectionHandler panelHelper;

    @InjectView(R.id.insession_footer)
    private InSessionFooter footer;

    @Inject
    private InSessionFragmentController screenNavigator;

    /**
     * Returns true only when the leave dialog was shown; in any other state the back key is left
     * to the caller.
     */
    private boolean handleBackPress() {
        boolean handled = false;
        AppState state = AppState.getCurrent();              
        if (state == AppState.Hallway || state == AppState.WaitingRoom) {
            leaveController.showLeaveDialog(this);
            handled = true;
        }
        return handled;
    }
    
	@Override
	public boolean handleMessage2(Message msg) {
		// The ReconnectionHandler gets first refusal on every message, and the base class sees
		// only the ones it declines.
		if (panelHelper.handleMessage(msg)) return true;
		return super.handleMessage2(msg);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log2.debug("InSessionActivity.onCreate");
        super.onCreate(savedInstanceState);

        // The Android framework requires window features to be requested before setContentView
        // installs the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.insession);
        VoiceModel.getInstance().setContext(this);
        panelHelper.checkSessionState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The dialer singleton is dismissed every time this activity leaves the foreground.
        DialerDialog.getInstance().dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        screenNavigator.unregisterListeners();
        footer.unregisterListeners();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // pop() is tried only while the current panel fragment is added, and its result
                // decides whether the back key was used up.
                if (sessionPanels.getCurrentFragment().isAdded()) {
                	handled = sessionPanels.pop();
                }
                if (!handled) {
                    handled = handleBackPress();
                }
            	break;
            }
        }
        // Keys other than back, and back presses that neither step consumed, fall through to the
        // default handling.
        if (!handled) handled = super.onKeyDown(keyCode, event);
        return handled;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This activity is recorded with AppState on every start.
        AppState.setCurrent(this);
    }
}
