/*
 * Drives the main settings page. It offers the default-audio choice (phones only), the
 * mute-on-join checkbox, links to the session info, personal info and about pages through the
 * injected SettingsNavigator, and a logout row. Audio and mute choices are written straight to
 * SecurePrefs as the user taps. SessionControl callbacks control the logout row's visibility, and
 * they reach it only through a Handler as message codes: 0 hides the row and, on phones, opens the
 * home screen; 1 shows it. Registration with SessionControl happens in onCreateView and is undone
 * in onDestroyView, so callbacks reach this fragment only while its view exists.
 */
package com.seltaren.android.presentation.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.G2MApplication.AppState;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.android.presentation.presession.HomeScreenActivityPhone;
import com.google.inject.Inject;

import roboguice.inject.ContextSingleton;

import unnamed.AppEnvironment;
import unnamed.DialogFactory;
import unnamed.DialogHelper2;
import unnamed.Log2;
import unnamed.MeetingInfoModelImpl;
import unnamed.SecurePrefs;
import unnamed.SessionControl;
import unnamed.SessionRecord;
import unnamed.SessionStateModel;
import unnamed.SettingsNavigator;

/**
 * This class is the controller for the main settings dialog in which users can view various
 * application preferences and select others options that are either settings-like in nature or
 * are simple "actions" that the user can do within the settings dialog.
 */
@ContextSingleton
public class ApplicationSettingsFragment extends BaseSettingsFragment implements View.OnClickListener, SessionControl.SessionStageListener{

    /**
     * Receives taps on the session info, personal info and about rows. The base class injects its
     * own separate reference for the back button.
     */
    @Inject
    private SettingsNavigator navigationListener;
    
    /**
     * Supplies the current user, performs logout, and calls onSessionRefreshed and
     * onSessionUpdated on this fragment while it is registered.
     */
    @Inject
    private SessionControl meetingController;
    
    private LinearLayout logoutLayout;
    private TextView logoutText;

    //This dialog is used to prompt the user to confirm that they want to log out
    private AlertDialog.Builder logoutDialog = null;
    
    /**
     * Assigned only on phones. On tablets both stay null, and AudioToggleListener is never
     * attached to anything.
     */
    private ImageView internetToggle;
    private ImageView phoneToggle;

    /**
     * Sets the selection state for the internet and phone toggles when the user presses on the corresponding toggle
     */
    public class AudioToggleListener implements View.OnClickListener
    {
        /**
         * The two images behave as a radio pair: the tapped one is selected, the other cleared.
         * The preference records whether internet audio is the default (true) or phone audio is
         * (false).
         */
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
            case R.id.settings_audio_toggle_default_internet:
                SecurePrefs.setVoipDefault(true);
                internetToggle.setSelected(true);
                phoneToggle.setSelected(false);
                break;
            case R.id.settings_audio_toggle_default_phone:
                SecurePrefs.setVoipDefault(false);
                internetToggle.setSelected(false);
                phoneToggle.setSelected(true);
                break;
            
            // Only the two toggle images get this listener, so any other id is just logged.
            default:
                Log2.info(v.getId() + ": Invalid case reached in onClick");
                break;
            }
        }
    }
    
    /**
     * Handles events dispatched to mute checkbox setting
     */
    View.OnTouchListener muteTouchListener = new View.OnTouchListener()
    {
        // Both views are looked up from the fragment's current view on each event rather than
        // cached in fields.
        public boolean onTouch(View v, MotionEvent event)
        {
        	CheckBox muteUponJoiningCheckbox = (CheckBox) getView().findViewById(R.id.mute_checkbox);
        	View muteUponJoiningLayout = getView().findViewById(R.id.mute_upon_joining_layout);
       		// handleMuteTouch flips the checkbox on ACTION_UP, so the preference saved just below
       		// stores the new, already flipped state.
       		handleMuteTouch(muteUponJoiningCheckbox, event, muteUponJoiningLayout);
    		
          
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                SecurePrefs.setMuteOnJoin(muteUponJoiningCheckbox.isChecked());
            }
            
            // Returning true consumes every event, including ACTION_DOWN. Android then keeps
            // sending the rest of the gesture to this listener, which the up handling depends on.
            return true;
        }
    };

    
    /**
     * Reproduces a click by hand: pressed state on down, cleared on cancel, and on up the check is
     * flipped and pressed cleared. ACTION_MOVE is not handled, so the pressed state stays set
     * until up or cancel.
     */
    private void handleMuteTouch(CheckBox toggleButton, MotionEvent event, View parentOfToggle)
    {
        switch (event.getAction())
        {
        case MotionEvent.ACTION_DOWN:
            parentOfToggle.setPressed(true);
            toggleButton.setPressed(true);
            break;
        case MotionEvent.ACTION_CANCEL:
            parentOfToggle.setPressed(false);
            toggleButton.setPressed(false);
            break;
        case MotionEvent.ACTION_UP:
            toggleButton.setChecked(!toggleButton.isChecked());
            toggleButton.setPressed(false);
            parentOfToggle.setPressed(false);
            break;
        }
    }
    
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * handleMessage runs there. Session callbacks post here instead of touching the views
     * directly.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            // On phones, home-screen state 1 is saved before the home screen activity starts. On
            // tablets only the row is hidden. The getActivity() check skips navigation when the
            // fragment is no longer attached.
            case 0: // hide logout and return to the home screen
                logoutLayout.setVisibility(View.GONE);
                logoutLayout.setVisibility(View.GONE);
                if(!AppEnvironment.getInstance().isTablet())
                {
                    if(getActivity() != null)
                    {
                        SecurePrefs.setHomeScreenState(1);
                        Intent intent = new Intent(getActivity(), HomeScreenActivityPhone.class);
                        getActivity().startActivity(intent);        
                    }
                    return;
                }
                break;
            case 1: // show logout
                logoutLayout.setVisibility(View.VISIBLE);
                break;
            default:
                break;
            }
        }
    };

    /**
     * Hides the logout option on the UI thread.
     */
    @Override
    public void onSessionRefreshed()
    {
        // Message.obtain takes a pooled message; what = 0 selects the hide branch of the handler.
        Message.obtain(handler, 0).sendToTarget();
    }
    
    /**
     * Shows the logout option on the UI thread.
     */
    @Override
    public void onSessionUpdated()
    {
           // what = 1 selects the branch that makes the logout row visible.
           Message.obtain(handler, 1).sendToTarget();
    }

    @Override
    public void onClick(View v)
    {
    	switch(v.getId())
    	{
    	    // A new dialog is built on each tap and queued through DialogHelper2 rather than shown
    	    // directly. Its button presses go to a fresh LogOutDialogListener.
    	    case R.id.logout:
                logoutDialog = DialogFactory.createDialog(
                        getActivity(),
                        2,
                        R.string.LogOut,
                        new LogOutDialogListener(),
                        R.string.LogOut,
                        R.string.LogOut_Message);
                DialogHelper2.getInstance().enqueueDialog(logoutDialog.create(), getActivity());
    	    break;
    	}
    }
    
    /**
     * Handles the answer to the log-out confirmation dialog.
     */
    public class LogOutDialogListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            switch(which)
            {
            // A confirmed logout is delegated to SessionControl; this listener does not change the
            // view itself.
            case DialogInterface.BUTTON_POSITIVE:
                meetingController.logout();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                dialog.cancel();
                break;
            default:
                Log2.log(30, "LogOutDialog: Invalid case reached in onClick");
                break;
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass onCreateView is not called; the base class adds its behaviour only in
        // onViewCreated.
        View root = inflater.inflate(R.layout.settingspage, container, false);
    	// Phones get the default-audio section and its divider made visible. On tablets they keep
    	// the layout's own visibility.
    	if(!AppEnvironment.getInstance().isTablet())
    	{
            root.findViewById(R.id.settings_audio_layout).setVisibility(View.VISIBLE);
            root.findViewById(R.id.settings_audio_divider).setVisibility(View.VISIBLE);
            internetToggle = (ImageView) root.findViewById(R.id.settings_audio_toggle_default_internet);
            phoneToggle = (ImageView) root.findViewById(R.id.settings_audio_toggle_default_phone);
            // The initial selection mirrors the stored preference, so exactly one toggle starts
            // selected.
            if(SecurePrefs.isVoipDefault())
            {
            	internetToggle.setSelected(true);
            	phoneToggle.setSelected(false);
            }
            else
            {
            	internetToggle.setSelected(false);
            	phoneToggle.setSelected(true);
            }
            AudioToggleListener toggle = new AudioToggleListener();
            internetToggle.setOnClickListener(toggle);
            phoneToggle.setOnClickListener(toggle);
    	}
		
        logoutLayout = (LinearLayout) root.findViewById(R.id.logout);
        logoutText = (TextView) logoutLayout.findViewById(R.id.logout_text);
        logoutLayout.setOnClickListener(this);
        // Logout is shown here only when a user is signed in and the session is outside the
        // hallway and waiting room. Otherwise the row keeps the layout's default visibility until
        // onSessionUpdated shows it.
        if(meetingController.getCurrentUser() != null && !(SessionStateModel.getInstance().isInHallwayOrWaitingRoom()))
        {
            logoutLayout.setVisibility(View.VISIBLE);
        }
        // Registration comes after logoutLayout is assigned, because the handler messages
        // triggered by callbacks use that field.
        meetingController.addListener(this);

        RelativeLayout muteUponJoiningLayout = (RelativeLayout) root.findViewById(R.id.mute_upon_joining_layout);
        muteUponJoiningLayout.setOnTouchListener(muteTouchListener);
        CheckBox muteUponJoiningCheckbox = (CheckBox) root.findViewById(R.id.mute_checkbox);
        // The checkbox starts from the stored preference; muteTouchListener keeps the box and the
        // preference in step afterwards.
        muteUponJoiningCheckbox.setChecked(SecurePrefs.isMuteOnJoin());
        
        LinearLayout sessionSettings = (LinearLayout) root.findViewById(R.id.session_info);
        sessionSettings.setOnClickListener(navigationListener);
        
        LinearLayout personalInfo = (LinearLayout) root.findViewById(R.id.personal_info);
        // A missing session record counts as not hidden. With a null record, the personal info row
        // is shown and opens through the navigator.
        SessionRecord record = MeetingInfoModelImpl.getInstance().getSessionRecord();
        AppState state;
        
        state = AppState.getCurrent();
        if ((record != null) && (record.isPersonalInfoHidden())) {
        	personalInfo.setVisibility(View.GONE);
        } else {
            personalInfo.setVisibility(View.VISIBLE);
            personalInfo.setOnClickListener(navigationListener);        	
        }
        
        LinearLayout aboutG2M = (LinearLayout) root.findViewById(R.id.about_g2m);
        aboutG2M.setOnClickListener(navigationListener);
        
        state = AppState.getCurrent();
		// Session info is hidden in PreMeeting and PostMeeting. In any other state it stays
		// visible and opens through the navigator.
		if ((state == AppState.PreMeeting) || (state == AppState.PostMeeting)) {
			sessionSettings.setVisibility(View.GONE);
		}

        return root;
    }

    /**
     * Called immediately after onCreateView has returned, but before any saved state has been restored in to the view.
     */
    public void onViewCreated(View view, Bundle savedInstanceState){
    	super.onViewCreated(view, savedInstanceState);
    	TextView title = (TextView) view.findViewById(R.id.settings_title);
    	title.setText(R.string.Settings);    	    	    	
    }

    @Override
    public void onDestroyView() {
        // Unregistering before the view is torn down stops session callbacks from posting messages
        // that would act on this view's logout row.
        meetingController.removeListener(this);
        super.onDestroyView();
    }
}
