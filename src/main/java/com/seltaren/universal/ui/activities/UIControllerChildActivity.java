package com.seltaren.universal.ui.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.universal.miscellaneous.IG2MController;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.ui.helpers.IUIMessageListener;

/**
 * This class is the template of an activity class that is also a child of the IUIControl.  That is, any activity that is also a child of the IUIControl
 * should extend this class.  This class contains the common attributes and functions needed by child activities.
 * 
 */
public class UIControllerChildActivity extends BetterActivity implements IUIMessageListener {
    /*********************************************************************************
     * Fields of this class
     * 
     *********************************************************************************/
    protected IG2MController _g2mController;
    /**
     * Set to true when the launch flow of this activity should be stopped.
     */
    protected boolean _abortLaunch = false; // If set true, all the launch flow of this activity should be aborted or terminated.
    
    /*********************************************************************************
     * Handler for the message receiving of this activity
     * 
     *********************************************************************************/
    Handler __uiControllerChildActivityMessageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {

            
            // Message -2 closes the child activity. The listener is cleared before finish() so
            // nothing is delivered to it while the close goes through.
            case -2:
                // Before closing this activity; de-reference the listener first. It may take some time for the dereference to propagate and need this listener,
                // as the child activity is closing. So, ignoring the output listener, if any.
                _childActivityListener = null;
                finish();
                break;

            default:
                break;
            }
        }
    };

    /*********************************************************************************
     * Public functions of this activity
     * 
     *********************************************************************************/
    public boolean handleG2MMessage(Message msg) {
        boolean msgHandled = false; // If set true, the message is handled and shouldn't be handled again.
        msgHandled = super.handleG2MMessage(msg); // Process the default message


        // The msgHandled should be false, if the default processing is not enough and this activity needs additional processing
        return msgHandled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        _g2mController = G2MApplication.getG2MController(); // Get the instance of the G2M controller.
    };

    @Override    
    protected void onDestroy() {
        Log.debug("UIControllerChildActivity.onDestroy()");
        super.onDestroy();
    }

    /**
     * Consumes the menu key; all other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true for the menu key stops any options menu from opening in these activities.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true; // the menu key is consumed here
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((G2MApplication)getApplication()).setCurrentActivity(this);
    }
}
