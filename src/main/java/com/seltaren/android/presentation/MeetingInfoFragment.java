package com.seltaren.android.presentation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.IG2MController;
import com.seltaren.android.gotomeeting.R;

import java.util.Date;

import unnamed.ConferenceInfoModel;
import unnamed.DateFormatter;
import unnamed.DialInfoModel;
import unnamed.SessionInfo;

/**
 * This fragment provides a UI container for presenting session
 * information from the IG2MController interface. It maintains observers for
 * presenter and dial info, and it updates the UI whenever such changes occur.
 */
public class MeetingInfoFragment extends Fragment implements ConferenceInfoModel.ConferenceInfoListener, DialInfoModel.DialInfoListener {

    private TextView dateView = null;
    private TextView timeView = null;

    private TextView meetingIdView = null;
    private TextView dialView = null;
    private TextView pinView = null;
    private TextView organizerView = null;
    private TextView presenterView = null;

    /**
     * Models used in retrieving the presenter and dial info from the
     * logic layer.
     */
    private ConferenceInfoModel presenterSource = null;
    /**
     * Despite the name, this holds the DialInfoModel. In refreshUi a local SessionInfo variable
     * shadows it, so code there reaches the dial model through
     * MeetingInfoFragment.this.sessionInfo.
     */
    private DialInfoModel sessionInfo = null;

    private LinearLayout pinLayout = null;
    private LinearLayout dialLayout = null;
    private LinearLayout presenterLayout = null;
    private TextView subjectView = null;

    /**
     * Taken in onCreate so that it is ready before onCreateView registers listeners.
     */
    private IG2MController controller = null;

    /**
     * Sets the meeting subject
     *
     * @param subject
     *            Subject of the meeting
     */
    private void setSubject(String subject) {
        // Null leaves the current text in place; the other setters below follow the same rule.
        if (subject != null) {
            subjectView.setText(subject);
        }
    }

    /**
     * Sets the name of the organizer of the meeting
     *
     * @param organizerName
     *            Name of the organizer
     */
    private void setOrganizer(String organizerName) {
        if (organizerName != null) {
            organizerView.setText(organizerName);
        }
    }

    /**
     * Updates the visibility of PIN and dial layout based on the type of phone
     * connection
     *
     * @return True if Pin and Dial layouts are hidden, false otherwise
     */
    private boolean updatePinAndDialVisibility() {

        // PIN is not needed if we are connected over VOIP
        DialInfoModel.DialType dialType = this.sessionInfo.getDialType();
        // VOIP hides both rows and returns true. Custom dial hides only the PIN row. Any other
        // type shows both rows. An INVISIBLE row is never changed.
        if (dialType == DialInfoModel.DialType.eVoip) {
            // Hide the pin layout if it was not hidden
            if (pinLayout.getVisibility() == View.VISIBLE) {
                pinLayout.setVisibility(View.GONE);
            }
            // Hide the dial layout
            if (dialLayout.getVisibility() == View.VISIBLE) {
                dialLayout.setVisibility(View.GONE);
            }
            return true;
        } else if (dialType == DialInfoModel.DialType.eCustom) {
            // Hide the pin layout if it was not hidden
            if (pinLayout.getVisibility() == View.VISIBLE) {
                pinLayout.setVisibility(View.GONE);
            }
            // Show dialLayout if it Gone
            if (dialLayout.getVisibility() == View.GONE) {
                dialLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // Show the pin layout if it was hidden
            if (pinLayout.getVisibility() == View.GONE) {
                pinLayout.setVisibility(View.VISIBLE);
            }
            // Show dialLayout if it Gone
            if (dialLayout.getVisibility() == View.GONE) {
                dialLayout.setVisibility(View.VISIBLE);
            }
        }
        return false;
    }

    private String getDialInfo() {
        String toDial = "";

        if (this.sessionInfo.isCustom()) {
            // If we have a custom message, use the message returned by the
            // model as dial info
            String customInfo = this.sessionInfo.getCustomInfo();
            // Null and empty custom text both become the placeholder string. A non-custom dial
            // number may be null, and setDial then ignores it.
            if (customInfo != null && customInfo.length() != 0) {
                toDial = this.sessionInfo.getCustomInfo();
            } else {
                toDial = getString(R.string.custom_conference_call_info_empty);
            }
        } else {
            toDial = this.sessionInfo.getDialNumber();
        }

        return toDial;
    }

    /**
     * Sets the presenter to be shown in the UI
     *
     * @param presenterName
     *            Name of the presenter
     */
    private void setPresenter(String presenterName) {
        if (presenterName != null) {
            presenterView.setText(presenterName);
        }
    }

    /**
     * Shows the dial info in the UI
     *
     * @param dialInfo
     *            Dial info to be displayed
     */
    private void setDial(String dialInfo) {
        if (dialInfo != null) {
            dialView.setText(dialInfo);
        }
    }

    /**
     * Shows the PIN information in the UI
     *
     * @param pinInfo
     *            PIN information to be shown
     */
    private void setPin(String pinInfo) {
        if (pinInfo != null) {
            pinView.setText(pinInfo);
        }
    }

    /**
     * Method containing logic behavior when there is a change in dial info.
     */
    @Override
    public void onSessionInfoChanged() {

        // Model callbacks may arrive off the UI thread, so the view work is posted. The fragment
        // must still be attached to an activity.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {

                    // If the pin and dial layouts are hidden, we will not set
                    // the dialinfo
                    if (!updatePinAndDialVisibility()) {

                        String dialInfo = null;
                        dialInfo = getDialInfo();
                        if (dialInfo != null) {
                            setDial(dialInfo);
                        }
                    }
                    final int pinNumber  = MeetingInfoFragment.this.sessionInfo.getPin();

                    // A PIN of 0 is not shown and leaves the PIN text unchanged. The PIN is
                    // written even when its row is hidden.
                    if (pinNumber != 0) {
                        MeetingInfoFragment.this.setPin(Integer.toString(pinNumber));
                    }

                }
            }
        });
    }

    @Override
    public void onPresentersChanged(final String[] presenterNames) {
        // An empty array changes nothing. Only the first name is used, and it goes into the
        // organizer view.
        if (presenterNames.length > 0) {
            final String presenter = presenterNames[0];

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (this) {
                        setOrganizer(presenter);
                    }
                }
            });
        }
    }

    @Override
    public void onPresenterChanged(final String presenterId) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    setPresenter(presenterId);
                }
            }
        });
    }

    /**
     * Retrieves and refreshes all the UI elements for the fragment.
     */
    void refreshUi() {
        // Runs directly rather than posted, so callers must already be on the UI thread.
        synchronized (this) {
            // Subject and organizer default to empty strings. In any state other than WaitingRoom
            // or Hallway both views are cleared.
            String subject = "";
            String organizer = "";
            String presenterName = "";
            String[] presenters = null;

            G2MApplication.AppState currentState = G2MApplication.instance.getState();

            // This local SessionInfo shadows the dial-model field of the same name.
            SessionInfo sessionInfo = SessionInfo.getInstance();

            Long meetingStartTime;
            String meetingDate = null;
            String meetingTime = null;

            meetingStartTime = sessionInfo
                    .getLong(SessionInfo.SessionLongKey.SESSION_INFO_MEETING_START_TIME);

            if (meetingStartTime != null) {
                Date date = DateFormatter.toDate(meetingStartTime);
                meetingDate = DateFormatter.formatDate(date);
                dateView.setText(meetingDate);
                meetingTime = DateFormatter.formatTime(date);
                timeView.setText(meetingTime);
            }

            if (!updatePinAndDialVisibility()) {
                final String dialInfo = getDialInfo();

                if (dialInfo != null) {
                    setDial(dialInfo);
                }
            }
            // The WaitingRoom branch requires presenterSource to be bound already; a null model
            // here throws.
            if (currentState == G2MApplication.AppState.WaitingRoom){
                final int pinNumber  = MeetingInfoFragment.this.sessionInfo.getPin();
                if (pinNumber != 0) {
                    MeetingInfoFragment.this.setPin(Integer.toString(pinNumber));
                }

                subject = presenterSource.getSubject();
                presenters = presenterSource.getPresenters();
                // With no presenters the organizer stays an empty string.
                if (presenters.length > 0) {
                    organizer = presenters[0];
                }

                presenterName = presenterSource.getPresenter();
                setPresenter(presenterName);
                presenterLayout.setVisibility(View.VISIBLE);
            } else if (currentState == G2MApplication.AppState.Hallway) {
                subject = sessionInfo
                        .getString(SessionInfo.SessionStringKey.SESSION_SUBJECT);
                organizer = sessionInfo
                .getString(SessionInfo.SessionStringKey.SESSION_ORGANIZER_NAME);

                // This hides the PIN row even if updatePinAndDialVisibility just showed it.
                pinLayout.setVisibility(View.GONE);
                presenterLayout.setVisibility(View.GONE);
            }

            setSubject(subject);
            setOrganizer(organizer);

        }
    }


    @Override
    public void onSubjectChanged(final String subject) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    setSubject(subject);
                }
            }
        });
    }

    /**
     * Attaches to the conference model and redraws, for when the fragment was created outside
     * WaitingRoom.
     */
    void bindSession() {
        this.presenterSource = this.controller.getConferenceInfoModel();
        this.presenterSource.addListener(this);

        refreshUi();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.controller = G2MApplication.instance.getController();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.meetinginformation_fragment, container,
                false);

        dateView = (TextView) rootView.findViewById(R.id.date);
        timeView = (TextView) rootView.findViewById(R.id.time);

        meetingIdView = (TextView) rootView.findViewById(R.id.meeting_id);
        dialView = (TextView) rootView.findViewById(R.id.dial);
        pinView = (TextView) rootView.findViewById(R.id.pin);
        pinLayout = (LinearLayout) rootView.findViewById(R.id.pinLayout);
        dialLayout = (LinearLayout) rootView.findViewById(R.id.dialLayout);
        organizerView = (TextView) rootView.findViewById(R.id.organizername);
        presenterView = (TextView) rootView.findViewById(R.id.presentername);
        presenterLayout = (LinearLayout) rootView
                .findViewById(R.id.presenter_layout);
        subjectView = (TextView) rootView.findViewById(R.id.meeting_subject);
        // Display the formatted meeting id
        Integer id = SessionInfo.getInstance().getInt(SessionInfo.SessionIntKey.MEETING_ID);
        if (id != null) {
            String formatedMeetingId = G2MApplication.instance
                    .formatMeetingId(id.toString());
            meetingIdView.setText(formatedMeetingId);
        }

        synchronized (this) {
            G2MApplication.AppState currentState = G2MApplication.instance.getState();
            // The conference listener is registered only when created in WaitingRoom. Otherwise it
            // waits for bindSession.
            if (currentState == G2MApplication.AppState.WaitingRoom) {
                this.presenterSource = this.controller.getConferenceInfoModel();
                this.presenterSource.addListener(this);
            }

            // we show PIN only if we are not connected over VOIP
            this.sessionInfo = this.controller.getDialInfoModel();
            this.sessionInfo.addListener(this);
            refreshUi();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The null checks cover a fragment destroyed before its views or models were bound.
        if (this.presenterSource != null) {
            this.presenterSource.removeListener(this);
        }

        if (this.sessionInfo != null) {
            this.sessionInfo.removeListener(this);
        }
    }

}
