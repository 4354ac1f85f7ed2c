/*
 * Shows a settings page with the current meeting's date, time, ID, subject, organizer, presenter
 * and audio dial-in details, read from the MeetingModel and AudioModel singletons. onCreateView
 * fills every view once. It registers the fragment with AudioModel in every state and with
 * MeetingModel only in the waiting room. It also adds a session listener on MCSConnector, which
 * registers with MeetingModel and reveals the PIN once a join succeeds. Model callbacks post their
 * view updates through runOnUiThread, updateAudioInfo decides the dial and PIN rows, and onDestroy
 * removes all three registrations.
 */
package com.seltaren.universal.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.helpers.MCSConnector;
import com.seltaren.universal.helpers.MSessionListener;
import com.seltaren.universal.models.AudioModel;
import com.seltaren.universal.models.IAudioModel;
import com.seltaren.universal.models.IMeetingModel;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.networking.rest.IMeetingInfo;
import com.seltaren.universal.util.DateTime;

import java.util.Date;

import roboguice.inject.ContextSingleton;

/**
 * Roboguice scope: injection yields one instance of this fragment per Context.
 */
@ContextSingleton
public class MeetingInfoFragment extends BaseSettingsFragment implements IMeetingModel.MeetingModelListener, IAudioModel.Listener {

    private TextView        _date;
    private TextView        _time;
    private TextView        _meetingID;
    private TextView        _organizer;
    private TextView        _presenter;
    private TextView        _dial;
    private TextView        _pin;
    private TextView        _meetingSubject;

    private LinearLayout    _dateLayout;
    private LinearLayout    _timeLayout;
    private LinearLayout    _pinLayout;
    private LinearLayout    _dialLayout;
    private LinearLayout    _presenterLayout;
    /**
     * Kept so a recreated view can drop the previous listener before adding a new one, and so
     * onDestroy can remove it.
     */
    private SessionListener _sessionListener;

    /**
     * Returns the dial row text. For a custom conference this is the custom info, or a localized
     * placeholder when that info is null or empty; otherwise it is the dialer phone number, and a
     * null or empty number makes updateAudioInfo hide both audio rows.
     */
    private String getDialNumberString() {

        IAudioModel aModel = AudioModel.getInstance();
        
        String dialNumber;
        if (aModel.isCustom()) {
            String customInfo = aModel.getCustomInfo();
            // E.g. custom info "" yields the placeholder string, so in custom mode the dial row
            // still has text to show.
            dialNumber = (customInfo == null || customInfo.length() == 0) ? 
                getActivity().getString(R.string.custom_conference_call_info_empty) 
                : aModel.getCustomInfo();
        }
        else {
            dialNumber = aModel.getDialerPhoneNumber();
        }

        return dialNumber;
    }

    /**
     * Receives session events from MCSConnector; only joinSucceeded is handled here.
     */
    private class SessionListener extends MSessionListener {
        @Override
        public void joinSucceeded() {

            Activity activity = getActivity();
            // View changes are posted to the UI thread because the join callback is not assumed to
            // arrive on it.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Register the meeting model listener once the meeting is joined
                    MeetingModel.getInstance().registerListener(MeetingInfoFragment.this);

                    // show pin
                    Integer pin = MeetingModel.getInstance().getAudioInfo().getAudioPin();
                    // The PIN text is set only when the meeting's audio info carries one;
                    // otherwise the view keeps its earlier text.
                    if (pin != null) {
                        _pin.setText(Integer.toString(pin.intValue()));
                    }
                    
                    IAudioModel aModel = AudioModel.getInstance();
                    
                    // Only show phone number if available
                    if(aModel.pstnAvailable() && !_dial.getText().toString().trim().equals("")) { 
                        // Both rows appear only if phone audio is available and updateAudioInfo
                        // already put non-blank text in the dial view. This can show the PIN row
                        // that updateAudioInfo hid in the hallway.
                        _pinLayout.setVisibility(View.VISIBLE);
                        _dialLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the container adds the returned view itself.
        View rootView = inflater.inflate(R.layout.meetinginformation, container, false);
        _date            = (TextView) rootView.findViewById(R.id.date);
        _time                    = (TextView) rootView.findViewById(R.id.time);
        _dateLayout      = (LinearLayout) rootView.findViewById(R.id.date_layout);
        _timeLayout              = (LinearLayout) rootView.findViewById(R.id.time_layout);
        _meetingID       = (TextView) rootView.findViewById(R.id.meeting_id);
        _dial                    = (TextView) rootView.findViewById(R.id.dial);
        _pin                             = (TextView) rootView.findViewById(R.id.pin);
        _pinLayout               = (LinearLayout) rootView.findViewById(R.id.pinLayout);
        _dialLayout              = (LinearLayout) rootView.findViewById(R.id.dialLayout);
        _organizer               = (TextView) rootView.findViewById(R.id.organizername);
        _presenter       = (TextView) rootView.findViewById(R.id.presentername);
        _presenterLayout = (LinearLayout) rootView.findViewById(R.id.presenter_layout);
        _meetingSubject  = (TextView) rootView.findViewById(R.id.meeting_subject);

        // set the title
        TextView Title = (TextView) rootView.findViewById(R.id.settings_title);
        Title.setText(R.string.Session_Info_Title);

        // Set the meeting ID
        MeetingModel model = MeetingModel.getInstance();

        // The ID is a Long that may be null, in which case the ID view stays empty.
        Long meetingID = model.getMeetingInfo().getMeetingId();

        if(meetingID != null) {
            String meetingIdStr = MeetingModel.addMeetingIdSeparators(meetingID.toString());
            _meetingID.setText(meetingIdStr);
        }
        
        // Update view from model if they are available 
        synchronized(this) {
            final G2MApplication.EnumApplicationState appState = G2MApplication.getApplicationState();
            // In the waiting room MeetingModel callbacks are wanted at once; in other states
            // SessionListener registers for them after the join succeeds.
            if (appState == G2MApplication.EnumApplicationState.WaitingRoom) {
                MeetingModel.getInstance().registerListener(this);
            }

            // Registered in every state, so changed() can refresh the dial rows whenever the audio
            // model changes.
            AudioModel.getInstance().registerListener(this);
            getInfoAndUpdateUI();
        }

        // Register listener (so we can be informed when we are joined to the meeting)
        if (_sessionListener != null) {
            // Without this, a view created a second time would leave the earlier listener
            // registered and handle each join twice.
            MCSConnector.getInstance().unregisterListener(_sessionListener);
        }
        _sessionListener = new SessionListener();
        MCSConnector.getInstance().registerListener(_sessionListener);

        return rootView;
    }
    
    @Override
    public void onDestroy() {
        // Unregisters all three listeners so the singleton models and connector stop calling back
        // into this fragment.
        super.onDestroy();
        
        // Unregister listeners
        MeetingModel.getInstance().unregisterListener(this);
        AudioModel.getInstance().unregisterListener(this);
        MCSConnector.getInstance().unregisterListener(_sessionListener);
    }

    /*
     * Get data from model then update the UI. 
     */
    private void getInfoAndUpdateUI() {
        // Reached from onCreateView with this monitor already held; Java monitors are reentrant,
        // so the nested lock does not block.
        synchronized(this) {
            final G2MApplication.EnumApplicationState appState = G2MApplication.getApplicationState();

            final IMeetingInfo meetingInfo = MeetingModel.getInstance().getMeetingInfo();
            final Date startTime = meetingInfo.getStartTime();

            // Date and time rows become visible only when a start time exists; otherwise they keep
            // the layout's default visibility.
            if (startTime != null) {
                _dateLayout.setVisibility(View.VISIBLE);
                _timeLayout.setVisibility(View.VISIBLE);

                final String date = DateTime.getFormattedDate(startTime);
                _date.setText(date);
                
                final String time = DateTime.getFormattedTime(startTime);
                _time.setText(time);
            }

            updateAudioInfo();

            // The presenter comes from the model only in the waiting room and is hidden in the
            // hallway. In any other state the row keeps the layout's default.
            if (appState == G2MApplication.EnumApplicationState.WaitingRoom) {

                MeetingModel mModel = MeetingModel.getInstance();
                updateMeetingPresenterOnUi(mModel.getPresenterName());
            }
            else if (appState == G2MApplication.EnumApplicationState.Hallway) {
                _presenterLayout.setVisibility(View.GONE);
            }

            // Subject and organizer are set in every state, whatever text the meeting info
            // returns.
            _meetingSubject.setText(meetingInfo.getSubject());

            _organizer.setText(meetingInfo.getOrganizerName());
        }
    }

    /**
     * Shows the row only for a non-null, non-empty name; e.g. null or "" hides it.
     */
    private void updateMeetingPresenterOnUi(String presenter) {        
        if (presenter != null && !presenter.equals("")) {
            _presenterLayout.setVisibility(View.VISIBLE);
            _presenter.setText(presenter);
        }
        else {
            _presenterLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Part of the MeetingModelListener interface; this page does not display this value.
     */
    @Override
    public void onMeetingIdChanged(String newValue) {
        // Not needed
    }

    @Override
    public void onUserNameChanged(String newValue) {
        //Not needed
    }

    @Override
    public void onUserEmailChanged(String newValue) {
        //Not needed
    }

    @Override
    public void updateMeetingInfo(IMeetingInfo meetingInfo) {
        //Not needed
    }

    /**
     * Posted to the UI thread because model callbacks may come from another thread.
     */
    @Override
    public void updateOrganizer(final String newValue) {
        Activity activity = getActivity();
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                synchronized(this) {
                    // update the UI
                    _organizer.setText(newValue);
                }
            }
        });
    }

    @Override
    public void updatePresenter(final String newValue) {
        Activity activity = getActivity();
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                synchronized(this) {
                    updateMeetingPresenterOnUi(newValue);
                }
            }
        });
    }

    @Override
    public void updateMeetingTitle(final String newSubject) {
        Activity activity = getActivity();
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                synchronized(this) {
                    _meetingSubject.setText(newSubject);
                }
            }
        });
    }

    /**
     * Sets the audio rows in two passes: first by audio mode, then by the dial string. E.g. in
     * phone mode in the hallway, the first pass shows the dial row and leaves the PIN row alone.
     * The second pass fills the dial text and hides the PIN row.
     */
    private void updateAudioInfo() {

        IAudioModel.AudioMode mode = AudioModel.getInstance().getAudioMode();
        if (mode == IAudioModel.AudioMode.eVoip) {
            // for VOIP mode we don't show any data
            _pinLayout.setVisibility(View.GONE);
            _dialLayout.setVisibility(View.GONE);
        }
        else if (mode == IAudioModel.AudioMode.eCustom) {
            // for Custom conference mode we don't show PIN
            _pinLayout.setVisibility(View.GONE);
            _dialLayout.setVisibility(View.VISIBLE);
        }
        else {
            // For phone modes the PIN row is shown here only in the waiting room; elsewhere its
            // visibility is left to the checks below.
            _dialLayout.setVisibility(View.VISIBLE);
            if (G2MApplication.getApplicationState() == G2MApplication.EnumApplicationState.WaitingRoom) {
                _pinLayout.setVisibility(View.VISIBLE);
            }
        }

        // Update the text in the dial number view
        String dialString = getDialNumberString();
        // An empty dial string overrides the mode choice above and hides both rows.
        if (dialString == null || dialString.equals("")) {
            _dial.setText("");
            _pinLayout.setVisibility(View.GONE);
            _dialLayout.setVisibility(View.GONE);
        } 
        else {
            _dial.setText(dialString);
            final G2MApplication.EnumApplicationState appState = G2MApplication.getApplicationState();

            // when in waitingRoom we set the audio info from the model
            if (appState == G2MApplication.EnumApplicationState.WaitingRoom) {
                // In the waiting room the PIN text comes from MeetingModel's audio info; a null
                // PIN leaves the text unchanged.
                Integer pin = MeetingModel.getInstance().getAudioInfo().getAudioPin();
                if (pin != null) {
                    _pin.setText(Integer.toString(pin.intValue()));
                }
            }
            // remove the pin layout from the view if in hallway. 
            else if (appState == G2MApplication.EnumApplicationState.Hallway)
            {
                _pinLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void changed() {
        Activity activity = getActivity();
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                synchronized(this) {
                    updateAudioInfo();
                }
            }
        });
    }

}
