/*
 * Hosts the phone-sized in-meeting screen. On create it reads the global application state:
 * outside a session it hands off to LauncherActivity and finishes, and otherwise it binds the
 * injected helper, voice and video models to this activity, inflates the layout and, on a first
 * creation only, runs helper init, logs the join and may prompt for a user name. Incoming app
 * messages go to the in-session helper first and fall back to the base activity. The main screen
 * selector drives full screen through this activity as its listener, and onSaveInstanceState marks
 * the bundle so a recreated activity skips the one-time setup.
 */
package com.seltaren.universal.ui.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelvaro.gotomeeting.auth.AuthHelper;
import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.helpers.MCSConnector;
import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;
import com.seltaren.universal.helpers.preferences.LabsSharedPreferences;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.models.AudioModeModel;
import com.seltaren.universal.models.AudioModel;
import com.seltaren.universal.models.IOrganizerModel;
import com.seltaren.universal.models.VideoSessionModel;
import com.seltaren.universal.models.VoiceModel;
import com.seltaren.universal.services.LoggingService;
import com.seltaren.universal.ui.fragments.ApplicationSettingsFragment;
import com.seltaren.universal.ui.fragments.CameraFragment;
import com.seltaren.universal.ui.fragments.PromptForUserInfoDialogFragment;
import com.seltaren.universal.ui.helpers.G2MDialogHelper;
import com.seltaren.universal.ui.helpers.InsessionHelper;
import com.seltaren.universal.ui.helpers.LabsFeature;
import com.seltaren.universal.ui.helpers.MainScreenSelector;
import com.seltaren.universal.ui.helpers.SettingsScreenSelector;
import com.seltaren.universal.ui.views.DialerDialog;
import com.seltaren.universal.ui.views.InSessionFooter;
import com.seltaren.universal.ui.views.InSessionTitleBar;
import com.seltaren.universal.ui.views.LeaveMeetingDialog;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

public class InSessionActivityPhone extends G2MBaseActivity implements MainScreenSelector.IFullScreenToggleListener, CameraFragment.CameraFragmentListener, SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Bundle key that onSaveInstanceState writes as true; onCreate reads it to tell a recreation
     * from a fresh join, and treats a missing bundle as false.
     */
    public  static final String ACTIVITY_RECREATED = "activity_recreated";
    /**
     * Shown or hidden by onSharedPreferenceChanged, and its background is restyled by
     * setCameraSharingIconState.
     */
    @InjectView(R.id.camerasharing_button) ImageView            _cameraSharingButton;
    @InjectView(R.id.insession_footer)  private InSessionFooter _footer;
    @InjectView(R.id.insession_titlebar)  private InSessionTitleBar _header;
    @Inject private InsessionHelper      _inSessionHelper;
    @InjectView(R.id.insession_body) private View _insessionView;
    @Inject  private LeaveMeetingDialog _leaveMeetingDialog;
    @Inject  private MainScreenSelector _mainScreenSelector;
    @Inject private IOrganizerModel   _organizerModel;
    @Inject private ApplicationSettingsFragment _settingsFragment;
    @Inject private SettingsScreenSelector _settingsScreenSelector;

    /**
     * Used only for the one-time join log in onCreate; the back-key path builds its own builder.
     */
    private LoggingService.LogBuilder _logBuilder = new LoggingService.LogBuilder();

    /**
     * Shows the leave-meeting dialog only in the Hallway or WaitingRoom states and returns whether
     * it did, so onKeyDown can consume the back key; in any other state nothing is shown and false
     * lets the base class handle the key.
     */
    private boolean showLeaveMeetingDialog()
    {
        G2MApplication.EnumApplicationState state = G2MApplication.getApplicationState();
        boolean isDialogVisible;

        switch (state)
        {
        case Hallway:
        case WaitingRoom:
            isDialogVisible = true;
            _leaveMeetingDialog.showLeaveMeetingDialog(this);
            break;
        default:
            isDialogVisible = false;

        }

        return isDialogVisible;
    }

    @Override
    public boolean handleG2MMessage(Message msg)
    {
        // Short-circuit evaluation: the base class sees the message only when the in-session
        // helper returns false for it.
        return (_inSessionHelper.handleG2MMessage(msg) || super.handleG2MMessage(msg));
    }

    @Override
    public boolean isFullScreen()
    {
        // Counts as full screen when either bar is hidden, not only both; toggleFullScreen always
        // sets the two together.
        return _header.getVisibility() == View.GONE || _footer.getVisibility() == View.GONE;
    }

    @Override
    public void onCameraError()
    {
        // Posted through runOnUiThread so the toast is shown on the UI thread, whichever thread
        // reports the error.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(getApplicationContext(), getString(R.string.Webcam_Sharing_Failed), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {   
        Log.debug("InSessionActivityPhone.onCreate(). hashcode: " + hashCode());
        super.onCreate(savedInstanceState);
        // PostMeeting, PreMeeting and CallInProgress mean there is no session to show; every other
        // state builds the in-session screen.
        switch (G2MApplication.getApplicationState())
        {
        case PostMeeting:
        case PreMeeting:
        case CallInProgress:
            // Not in a session, let the launcher pick the right screen
            startActivity(new Intent(this, LauncherActivity.class));
            finish();
            break;
        default:
            // Binds the helper and singleton models to this activity before the layout is
            // inflated; onDestroy later unsets the helper context and unregisters the full-screen
            // listener.
            _inSessionHelper.setContext(this);
            VoiceModel.getInstance().setContext(this);
            VideoSessionModel.getInstance().connect(this);
            _mainScreenSelector.registerFullScreenToggleListener(this);
            _organizerModel.setAuthHelper(new AuthHelper(this));
            setContentView(R.layout.insession);
            String userName = G2MSharedPreferences.getUserName();
            boolean activityRecreated;
            
            if (savedInstanceState != null)
            {
                activityRecreated = savedInstanceState.getBoolean(ACTIVITY_RECREATED);
            }
            else
            {
                activityRecreated = false;
            }
            
            // One-time join work runs only on a fresh creation, so a recreated activity does not
            // repeat init, the join log or the name prompt.
            if(!activityRecreated)
            {
                 _inSessionHelper.init();
                _logBuilder.setSource("InSessionActivity");
                _logBuilder.setMessage("Join session flow finished");
                _logBuilder.setAvailableAudio(AudioModel.getInstance().getAudioMode().getName());
                _logBuilder.setHDFacesEnabled(G2MSharedPreferences.getHDFacesEnabled());
                
                LoggingService.getInstance().log(_logBuilder.create(), null);
                
                // Prompts when no name is stored or the stored name equals the localized default;
                // TextUtils.isEmpty treats both null and "" as empty, and it is checked first so
                // equals is never called on null.
                if (TextUtils.isEmpty(userName) || userName.equals(this.getString(R.string.Default_User_Name)))
                {
                    PromptForUserInfoDialogFragment getUserInfoDialog = new PromptForUserInfoDialogFragment();
                    getUserInfoDialog.show(getFragmentManager(), "GET_USER_INFO");
                }
             }

            // Checked on every creation, recreations included, so a dropped connection is reported
            // again on the new instance.
            if (MCSConnector.getInstance().isDisconnected())
                _inSessionHelper.showLostConnectionDialog();
            
            // Registers this activity as the labs preferences listener; changes to the labs opt-in
            // and camera-sharing keys then reach onSharedPreferenceChanged.
            LabsSharedPreferences.registerSharedPreferencesListener(this);
            // Restores the button's enabled or disabled styling from the stored camera-sharing
            // state.
            setCameraSharingIconState(G2MSharedPreferences.getCameraSharingState());
        }
    }

    @Override
    public void onDestroy()
    {
        _inSessionHelper.unsetContext();
        _mainScreenSelector.unregisterFullScreenToggleListener();
        // The selector is disposed here, after unregistering; onSaveInstanceState only removes its
        // fragment.
        _mainScreenSelector.dispose();
        // The footer is dereferenced only behind a null check before dispose.
        if (_footer != null)
            _footer.dispose();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean showDialog = false;

        // Volume keys are always consumed and routed through the helper, which chooses the audio
        // channel to adjust; back is first offered to the settings screen.
        switch (keyCode)
        {
        case KeyEvent.KEYCODE_VOLUME_UP:
            _inSessionHelper.adjustCorrectVolumeChannel(AudioManager.ADJUST_RAISE, this);
            return true;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            _inSessionHelper.adjustCorrectVolumeChannel(AudioManager.ADJUST_LOWER, this);
            return true;
        case KeyEvent.KEYCODE_BACK:
            // When the settings fragment is attached and handles the back press itself, the key is
            // consumed and neither the log nor the leave dialog happens.
            if (_settingsScreenSelector.getFragment().isAdded())
            {
                if (_settingsScreenSelector.backPressed())
                {
                    return true;
                }
            }
            // Logged for every back press that reaches the leave path, even in states where no
            // dialog is then shown.
            LoggingService.LogBuilder logBuilder = new LoggingService.LogBuilder();
            logBuilder.setUISource("InSessionActivityPhone");
            logBuilder.setUIMessage("LeaveBackButton");
            LoggingService.getInstance().log(logBuilder.create(), null);
            
            showDialog = showLeaveMeetingDialog();
            break;
        }

        // Outside Hallway and WaitingRoom showDialog stays false, so the base activity gets the
        // back key; keys not named in the switch also fall through to the base class here.
        if (showDialog || super.onKeyDown(keyCode, event))
        {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Closes the dialer and tells the video model the app went to the background; onResume
        // reverses the latter with appInForeground.
        DialerDialog.getInstance().dismissDialog();
        VideoSessionModel.getInstance().appInBackground();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Re-selects the current footer tab and flushes any dialogs held in the dialog helper's
        // queue.
        _footer.clickCurrentTab();
        G2MDialogHelper.getInstance().processQueue();
        VideoSessionModel.getInstance().appInForeground();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Marker read back in onCreate so the recreated activity skips the one-time join work.
        outState.putBoolean(ACTIVITY_RECREATED, true);
        //only the fragment is removed here; the main screen selector itself is disposed in onDestroy
        _mainScreenSelector.removeFragment();
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key)
    {
        // Only the labs opt-in key and the camera-sharing feature key affect the button; every
        // other preference change is ignored.
        if (key.equals("LABS_OPT_IN") || key.equals(LabsFeature.CAMERA_SHARING.getKey()))
        {
            // True only when the camera-sharing labs feature is on, the app is not in Hallway and
            // the video model allows webcam sharing; for example, feature on in WaitingRoom with
            // sharing allowed gives true, while the same in Hallway gives false.
            boolean shouldShow = LabsSharedPreferences.isLabsFeatureOn(LabsFeature.CAMERA_SHARING) 
                    && G2MApplication.getApplicationState() != G2MApplication.EnumApplicationState.Hallway 
                    && VideoSessionModel.getInstance().getCanShareWebcam();
            
            // If sharing is active but no longer allowed, it is stopped through the title bar
            // before the button is hidden.
            if (G2MSharedPreferences.getCameraSharingState() && !shouldShow)
                _header.stopCameraSharing();
            setCameraSharingIconVisibility(shouldShow);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // let main App know we are current Activity...
        ((G2MApplication) getApplication()).setCurrentActivity(this);
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // Proximity dimming follows window focus: applied while the window is focused, disabled
        // when it loses focus.
        if (hasFocus)
            AudioModeModel.getInstance().applyAudioModeProximityDimming();
        else
            AudioModeModel.getInstance().disableProximityDimming();
        super.onWindowFocusChanged(hasFocus);
    }
    
    @Override
    public void setCameraSharingIconState(boolean enabled)
    {
        // Enabled uses the title-bar gradient drawable as the button background; disabled uses the
        // flat basic color.
        if (enabled)
        {
            _cameraSharingButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_titlebar));
        }
        else
        {
             _cameraSharingButton.setBackgroundColor(getResources().getColor(R.color.basic_color));
        }
    }

    @Override
    public void setCameraSharingIconVisibility(boolean visible)
    {
        _cameraSharingButton.setVisibility(visible? View.VISIBLE :View.GONE);
    }

    @Override
    public void toggleFullScreen(boolean goFullScreen)
    {
        // Header and footer are always switched together, which isFullScreen relies on.
        _header.setVisibility(goFullScreen ? View.GONE : View.VISIBLE);
        _footer.setVisibility(goFullScreen ? View.GONE : View.VISIBLE);

        // From KitKat on, immersive system UI flags on the body view hide the status and
        // navigation bars, which return only when the user swipes from an edge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            int systemUIFlags = View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            _insessionView.setSystemUiVisibility(goFullScreen ? systemUIFlags : View.SYSTEM_UI_FLAG_VISIBLE);
        }
        else
        {
            // Older versions swap window flags: going full screen clears FORCE_NOT_FULLSCREEN and
            // adds FULLSCREEN, and leaving does the reverse, so the two flags are never set at
            // once.
            getWindow().clearFlags(goFullScreen ? WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN : WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(goFullScreen ? WindowManager.LayoutParams.FLAG_FULLSCREEN : WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            _insessionView.setSystemUiVisibility(goFullScreen ? View.STATUS_BAR_HIDDEN : View.STATUS_BAR_VISIBLE);
        }
    }
    
}
