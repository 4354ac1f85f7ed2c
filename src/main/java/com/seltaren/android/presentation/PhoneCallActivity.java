/*
 * Covers the screen while a phone call interrupts the session, then offers Rejoin and Cancel once
 * the call is over. onResume registers with the phone call state singleton and draws the current
 * state, and onPause unregisters. onStateChanged reacts only to the call going idle. Both buttons
 * and the back key send message codes to G2MApplication.launcherActivity, which then rejoins or
 * cancels. When the base class has set finishRequested, only the layout is set and no listener or
 * button is wired.
 */
package com.seltaren.android.presentation;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;

import unnamed.CallStateListener;
import unnamed.Log2;
import unnamed.NotificationController;
import unnamed.PhoneCallStateListener;

/************************************************************************
 * Shown while a phone call is in progress; once the call has ended the
 * user can rejoin the session or cancel.
 ************************************************************************/
public class PhoneCallActivity extends UIControllerChildActivity implements CallStateListener
{
    private static final String TAG = PhoneCallActivity.class.getName();

    /** cache display objects */
    private TextView statusText = null;
    private Button rejoinButton = null;
    private Button cancelButton = null;
    /**
     * Becomes true on the first IDLE callback and is never set back to false here. The ended view
     * therefore stays even if a later state is not IDLE.
     */
    private boolean callEnded = false;

    /**
     * Chooses between the in-call view (logo, spinner, in-progress text, buttons and subtitle
     * hidden) and the ended view (buttons and subtitle shown, notification state reset). A
     * non-IDLE state with callEnded false gives the in-call view; the same state after an IDLE
     * callback gives the ended view. The ended branch needs launcherActivity to be non-null.
     */
    private void updateCallState(CallStateListener.CallState state)
    {
        LinearLayout buttonContainer = (LinearLayout) findViewById(R.id.phonecallbuttons);
        LinearLayout subtitleContainer = (LinearLayout) findViewById(R.id.subtitle_layout);

        ImageView splashLogo = (ImageView) findViewById(R.id.logo_g2m_splash);
        ProgressBar pb = (ProgressBar) findViewById(R.id.callprogressbar);

        if(    (state != CallStateListener.CallState.IDLE) && 
                (!callEnded))
        {
            splashLogo.setVisibility(View.VISIBLE);
            pb.setVisibility(View.VISIBLE);

            statusText.setText(getString(R.string.Call_in_progress));
            buttonContainer.setVisibility(View.GONE);
            subtitleContainer.setVisibility(View.GONE);
        }
        else
        {
            splashLogo.setVisibility(View.GONE);
            pb.setVisibility(View.GONE);

            statusText.setText(getString(R.string.Rejoin_Session_MSG));
            buttonContainer.setVisibility(View.VISIBLE);
            subtitleContainer.setVisibility(View.VISIBLE);
            
            // Verify that we are not showing the notification message
            G2MApplication.launcherActivity.setNotificationState(NotificationController.NotificationState.IDLE);
            
        }
    }

    @Override
    public void onStateChanged(CallStateListener.CallState state)
    {
        /* NOTE: only interest is when call is ended, and only in that case will
         * we ever take an interest. */
        if( state == CallStateListener.CallState.IDLE )
        {
            // call is ended, let user go back or rejoin ASAP
            callEnded = true;
            updateCallState(state);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // only the layout is set when a finish was requested
        setContentView(R.layout.phonecall);

        // statusText and the buttons are looked up only here. updateCallState uses statusText, so
        // it is reached only when this block has run, which is why onResume checks the same flag.
        if (!finishRequested)
        {
            statusText = (TextView)findViewById(R.id.phonecallstatus);            
            statusText.setText(getString(R.string.Call_in_progress));
            rejoinButton = (Button)findViewById(R.id.rejoin);
            cancelButton = (Button)findViewById(R.id.Cancel);

            ButtonClickListener bcl = new ButtonClickListener();
            rejoinButton.setOnClickListener(bcl);
            cancelButton.setOnClickListener(bcl);
            
        }

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        statusText = null;
        rejoinButton = null;
        cancelButton = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean consumeKey = true;
        switch(keyCode)
        {
        // Back is consumed and sends the same code the Cancel button sends; every other key goes
        // to the base class.
        case KeyEvent.KEYCODE_BACK:
            // back acts like the cancel button
            G2MApplication.launcherActivity.sendMessage(0);
            break;
            
        default:
            consumeKey = super.onKeyDown(keyCode, event);
            break;
        }
        return consumeKey;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Removed on each pause so no state changes reach a hidden screen; onResume adds the
        // listener again.
        PhoneCallStateListener.getInstance().removeListener( this );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (!finishRequested)
        {
            PhoneCallStateListener listener = PhoneCallStateListener.getInstance();
            listener.addListener( this );
            // Redraws from the current state because changes made during the pause were not
            // delivered.
            updateCallState(listener.getCallState());            
        }
    }

    /**
     * Rejoin sends message 11 and Cancel sends message 0 to the launcher activity; any other id is
     * only logged.
     */
    class ButtonClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // An exception from the launcher call is logged and does not propagate out of the
            // click handler.
            try 
            {
                switch (view.getId())
                {
                // Send a message to the launcher activity.
                case R.id.rejoin:
                    {
                        G2MApplication.launcherActivity.sendMessage(11);
                    }
                    break;
    
                // Send a message to the launcher activity.
                case R.id.Cancel:
                    {
                        G2MApplication.launcherActivity.sendMessage(0);
                    }
                    break;
    
                default:
                    Log2.info(TAG + ": Invalid case reached in onClick");
                    break;
                }
                
            }
            catch (Exception e)
            {
                Log2.error(TAG + "Error in ButtonClickListener..");
            }
        }
    }

}
