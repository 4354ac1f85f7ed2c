/*
 * Shown while a phone call interrupts the meeting. It listens to PhoneCallModel between onResume
 * and onPause and switches the screen from a progress view to Rejoin and Cancel buttons once the
 * call goes idle. The _phoneCallEnded flag latches the first IDLE report so the rejoin view stays
 * after that. Rejoin, Cancel and the back key are all turned into operations run by the
 * application object.
 */
package com.seltaren.universal.ui.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvaro.gotomeeting.auth.AuthHelper;
import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.models.IOrganizerModel;
import com.seltaren.universal.ui.helpers.G2MNotification;
import com.seltaren.universal.ui.helpers.IPhoneCallListener;
import com.seltaren.universal.ui.helpers.PhoneCallModel;
import com.seltaren.universal.ui.helpers.UIOperation;
import com.google.inject.Inject;

public class PhoneCallActivity extends UIControllerChildActivity implements IPhoneCallListener
{
    private static final String _TAG = PhoneCallActivity.class.getName();

    @Inject private IOrganizerModel _organizerModel;

    private TextView _phonecallstatus   = null;
    private Button   _btnRejoin         = null;
    private Button   _btnCancel         = null;
    /**
     * Set true on the first IDLE event and never reset, so updateUI keeps showing the rejoin view
     * from then on.
     */
    private boolean  _phoneCallEnded    = false;

    /**
     * Looks the views up on every call; idle or ended shows the rejoin message and buttons, hides
     * logo and progress bar and sets the notification to IDLE, while any other state shows the
     * in-progress view.
     */
    private void updateUI(IPhoneCallListener.PhoneState ph)
    {
        LinearLayout linerlayout = (LinearLayout) findViewById(R.id.phonecallbuttons);
        LinearLayout subtitlelayout = (LinearLayout) findViewById(R.id.subtitle_layout);
        ImageView logogotomeeting = (ImageView) findViewById(R.id.logo_g2m_splash);
        ProgressBar progressbar = (ProgressBar) findViewById(R.id.callprogressbar);

        if (ph == IPhoneCallListener.PhoneState.IDLE || _phoneCallEnded)
        {
            logogotomeeting.setVisibility(View.GONE);
            progressbar.setVisibility(View.GONE);
            _phonecallstatus.setText(getString(R.string.Rejoin_Session_MSG));
            linerlayout.setVisibility(View.VISIBLE);
            subtitlelayout.setVisibility(View.VISIBLE);

            ((G2MApplication) getApplication()).updateNotification(G2MNotification.EnumNotificationState.IDLE);
        }
        else
        {
            logogotomeeting.setVisibility(View.VISIBLE);
            progressbar.setVisibility(View.VISIBLE);
            _phonecallstatus.setText(getString(R.string.Call_in_progress));
            linerlayout.setVisibility(View.GONE);
            subtitlelayout.setVisibility(View.GONE);
        }
    }

    // --------------------- Interface IPhoneCallListener ---------------------
    @Override
    public void handlePhoneCall(IPhoneCallListener.PhoneState state)
    {
        // Non-idle states are ignored here; the in-progress view comes from the refresh in
        // onResume.
        if (state == IPhoneCallListener.PhoneState.IDLE)
        {
            _phoneCallEnded = true;
            updateUI(state);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.phonecall);
        // The auth helper is set before the _abortLaunch check, so it runs even when launch is
        // aborted.
        _organizerModel.setAuthHelper(new AuthHelper(this));

        // _abortLaunch comes from the base class; when set, the status text and buttons stay
        // unbound and onResume also skips listener registration.
        if (!_abortLaunch)
        {
            _phonecallstatus = (TextView) findViewById(R.id.phonecallstatus);
            _phonecallstatus.setText(getString(R.string.Call_in_progress));

            _btnRejoin = (Button) findViewById(R.id.rejoin);
            _btnCancel = (Button) findViewById(R.id.Cancel);

            ButtonClickListener buttonClickListener = new ButtonClickListener();
            _btnRejoin.setOnClickListener(buttonClickListener);
            _btnCancel.setOnClickListener(buttonClickListener);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Release object allocations
        _phonecallstatus = null;
        _btnRejoin = null;
        _btnCancel = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = false;

        switch (keyCode)
        {
        // Back always leaves the meeting and is consumed, never passed to the base class.
        case KeyEvent.KEYCODE_BACK:
            // operation 0: exit
            ((G2MApplication) getApplication()).doOperation(UIOperation.LEAVE_MEETING);
            result = true;
            break;
        default:
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Unregistered on every pause so a paused screen gets no call-state callbacks; onResume
        // registers again.
        PhoneCallModel.getInstance().unregisterListener(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (!_abortLaunch)
        {
            PhoneCallModel phoneCallModel = PhoneCallModel.getInstance();
            phoneCallModel.registerListener(this);
            // Refreshes from the current state right away, since any change while paused was not
            // delivered to this listener.
            updateUI(phoneCallModel.getPhoneState());
        }
    }

    // ButtonClickListener
    private class ButtonClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Any exception from running the operation is logged and not rethrown, so a failing
            // click does not end the activity.
            try
            {
                switch (v.getId())
                {
                case R.id.rejoin:
                    // operation 11: rejoin
                    ((G2MApplication) getApplication()).doOperation(UIOperation.CALL_END_RECONNECT);
                    break;
                case R.id.Cancel:
                    // operation 0: exit
                    ((G2MApplication) getApplication()).doOperation(UIOperation.LEAVE_MEETING);
                    break;

                default:
                    Log.info(_TAG + ": Invalid case reached in onClick");
                }
            }
            catch (Exception ex)
            {
                Log.error(_TAG + "Error in ButtonClickListener..");
            }
        }

    }
}
