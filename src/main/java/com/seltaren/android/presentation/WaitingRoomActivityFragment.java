/*
 * Fills the waiting-room screen from the session info and two models, then keeps it current
 * through listener callbacks. onCreate fetches the controller. onCreateView inflates and binds the
 * views, writes the start date, time and meeting id, and registers with the conference model.
 * onResume builds the subtitle and calls refreshViews, which also fetches the dial model and
 * registers with it. onPause drops the dial registration and onDestroy drops the conference one.
 * Every model callback posts its work through runOnUiThread, because the views may only be touched
 * on the UI thread.
 */
package com.seltaren.android.presentation;

import android.graphics.drawable.Drawable;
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

import unnamed.AppLogger;
import unnamed.ConferenceInfoModel;
import unnamed.DateFormatter;
import unnamed.DialInfoModel;
import unnamed.PreferenceStore;
import unnamed.SessionInfo;

/**
 * Shows the waiting room views.
 */
public class WaitingRoomActivityFragment extends Fragment implements ConferenceInfoModel.ConferenceInfoListener, DialInfoModel.DialInfoListener {
    private TextView dateView = null;
    private TextView timeView = null;
    private TextView meetingIdView = null;
    private TextView organizerNameView = null;
    private TextView presenterNameView = null;
    private TextView meetingSubjectView = null;
    /**
     * Assigned in onCreateView and read by refreshViews and updateSubtitle, so onCreateView must
     * run before either of them.
     */
    private ConferenceInfoModel conferenceInfoModel = null;
    /**
     * Assigned only in refreshViews; until the first resume it stays null, and
     * onConferenceInfoChanged returns early in that case.
     */
    private DialInfoModel dialInfoModel = null;
    private TextView dialView = null;
    private TextView pinView = null;
    private LinearLayout pinLayout = null;
    private LinearLayout dialLayout = null;
    private LinearLayout presenterLayout = null;
    private LinearLayout subtitleLayout = null;
    TextView subtitleView = null;


    /**
     * Set in onCreate, so it is available before onCreateView asks it for the conference model.
     */
    private IG2MController controller = null;

    /**
     * Refreshes all of the views to ensure the user sees the latest data.
     */
    private void refreshViews() {
        // Holds the fragment's monitor while reading both models, so that one refresh writes a
        // consistent set of values to the views.
        synchronized (this) {
            setMeetingSubject(conferenceInfoModel.getMeetingSubject());
            String[] organizers = conferenceInfoModel.getOrganizers();

            // An empty organizer array leaves the organizer view unchanged, and only the first
            // organizer is ever shown.
            if (organizers.length > 0) {
                setOrganizerName(organizers[0]);
            }

            String currentPresenter = conferenceInfoModel.getPresenterName();

            // An empty presenter name hides the whole presenter row; setPresenterName below
            // applies the same rule again and also refreshes the subtitle.
            if (currentPresenter.equals("")) {
                presenterLayout.setVisibility(View.GONE);
            } else {
                if (!presenterLayout.isShown()) {
                    presenterLayout.setVisibility(View.VISIBLE);
                }
            }

            setPresenterName(currentPresenter);

            // The dial model is fetched again on every resume and this fragment is re-added as its
            // listener; onPause removes that registration, so the two calls stay paired.
            dialInfoModel = controller.getDialInfoModel();
            dialInfoModel.addListener(this);

            // show the call info unless call options are ignored
            if (!updateDialVisibility()) {
                String conferenceCallInfo = getConferenceCallInfo();
                if (conferenceCallInfo != null) {
                    setDialInfo(conferenceCallInfo);
                }
            }

            // A pin of 0 means no pin, and the pin view keeps its previous text; for example,
            // 123456 is shown as "123456".
            int pinNumber = dialInfoModel.getPin();
            if (pinNumber != 0) {
                setPinText(Integer.toString(pinNumber));
            }
        }
    }

    /**
     * Update the views to reflect the meeting subject.
     * @param meetingSubject The new and current meeting subject.
     */
    private void setMeetingSubject(String meetingSubject) {
        if (meetingSubject != null) {
            meetingSubjectView.setText(meetingSubject);
        }
    }

    /**
     * Update the views to reflect the new organizer/host name.
     * @param organizerName The name of the organizer/host.
     */
    private void setOrganizerName(String organizerName) {
        if (organizerName != null) {
            organizerNameView.setText(organizerName);
        }
    }

    /**
     * Update dial view according to the dial type
     * @return true when call options are ignored and the pin and dial rows are hidden
     */
    private boolean updateDialVisibility() {
        // Three cases: when call options are ignored, both rows are hidden; for a custom dial, the
        // pin row is hidden and the dial row is shown; otherwise both rows are shown. Each check
        // only switches between VISIBLE and GONE, so a row that is INVISIBLE keeps that state.
        DialInfoModel.DialType eType = dialInfoModel.getDialType();
        boolean ignoreCallingPanel = false;

        if (dialInfoModel.isCallOptionsIgnored()) { //ignore call options
            if (pinLayout.getVisibility() == View.VISIBLE) {
                pinLayout.setVisibility(View.GONE);
            }
            if (dialLayout.getVisibility() == View.VISIBLE) {
                dialLayout.setVisibility(View.GONE);
            }
            ignoreCallingPanel = true;
        } else if (eType == DialInfoModel.DialType.eCustom) { //custom dial
            if (pinLayout.getVisibility() == View.VISIBLE) {
                pinLayout.setVisibility(View.GONE);
            }
            if (dialLayout.getVisibility() == View.GONE) {
                dialLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (pinLayout.getVisibility() == View.GONE) {
                pinLayout.setVisibility(View.VISIBLE);
            }
            if (dialLayout.getVisibility() == View.GONE) {
                dialLayout.setVisibility(View.VISIBLE);
            }
        }
        return ignoreCallingPanel;
    }

    /**
     * Get the conference call info according to the dial type
     * @return dial info
     */

    private String getConferenceCallInfo() {
        String conferenceCallInfo;
        // For a custom conference call, a null or empty custom text is replaced by the
        // custom_conference_call_info_empty resource string. Otherwise the model's text is
        // returned as it is, and it may be null, which callers skip.
        if (dialInfoModel.isCustomConferenceCall()) {
            String voipCustomInfo = dialInfoModel.getCustomConferenceCallInfo();
            if (voipCustomInfo == null || voipCustomInfo.length() == 0) {
                conferenceCallInfo = getString(R.string.custom_conference_call_info_empty);
            } else {
                conferenceCallInfo = dialInfoModel.getCustomConferenceCallInfo();
            }
        } else {
            conferenceCallInfo = dialInfoModel.getConferenceCallInfo();
        }
        return conferenceCallInfo;
    }

    /**
     * Update the views to reflect the new presenter name.
     * @param presenterName The new and current presenter name.
     */
    private void setPresenterName(String presenterName) {
        // A null or empty name hides the presenter row; any other name shows the row and sets the
        // text.
        if (presenterName != null && !presenterName.equals("")) {
            if (!presenterLayout.isShown()) {
                presenterLayout.setVisibility(View.VISIBLE);
            }
            presenterNameView.setText(presenterName);
        } else {
            presenterLayout.setVisibility(View.GONE);
        }
        // updateSubtitle reads the presenter from conferenceInfoModel rather than from this
        // argument.
        updateSubtitle(); // presenter name is used to find subtitle text.
    }

    /**
     * Update the views to reflect the new dial info.
     * @param dialInfo the new and current dial info.
     */
    private void setDialInfo(String dialInfo) {
        if (dialInfo != null) {
            dialView.setText(dialInfo);
        }
    }

    /**
     * Update the views to reflect the new pin text.
     * @param pin the new and current pin text.
     */
    private void setPinText(String pin) {
        if (pin != null) {
            pinView.setText(pin);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onConferenceInfoChanged() {
        // Only the dial and pin rows are refreshed here; the subject, organizer and presenter have
        // their own callbacks.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                synchronized (this) {
                    // A conference change that arrives before the first refreshViews has no dial
                    // model to read, so it is ignored.
                    if (dialInfoModel == null) {
                        return;
                    }
                    if (!updateDialVisibility()) {
                        String conferenceCallInfo = getConferenceCallInfo();
                        if (conferenceCallInfo != null) {
                            setDialInfo(conferenceCallInfo);
                        }
                    }
                    int pinNumber = dialInfoModel.getPin();
                    if (pinNumber != 0) {
                        setPinText(Integer.toString(pinNumber));
                    }
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onOrganizerChanged(String[] organizerInfo) {
        // An empty organizer array is ignored; the first entry is copied into a final local so the
        // posted Runnable can use it.
        if (organizerInfo.length > 0) {
            final String organizerName = organizerInfo[0];
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    synchronized (this) {
                        setOrganizerName(organizerName);
                    }
                }
            });
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPresenterChanged(final String presenterName) {
        // The presenter name is passed as it arrives; setPresenterName handles null and empty
        // values.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                synchronized (this) {
                    setPresenterName(presenterName);
                }
            }
        });
    }

    /**
     * Helper method to determine the correct status text to be shown.
     * This formats the string and figures out the background color.
     */
    void updateSubtitle() {
        boolean allowDesktopViewEnabled;
        // If the preference cannot be read, view-screen is treated as enabled, so the subtitle
        // falls through to the presenter branch.
        try {
            allowDesktopViewEnabled = PreferenceStore.isViewScreenEnabled();
        } catch (Exception ex) {
            allowDesktopViewEnabled = true;
            AppLogger.error("Error trying to read user preference");
        }

        String status = "";
        Drawable backgroundRes = null;
        // An unsupported screen-sharing state takes priority over every other case and leaves the
        // background unchanged, because backgroundRes stays null.
        if (!G2MApplication.instance.isScreenSharingSupported()) {
            status = getString(R.string.Screen_Sharing_Not_Supported_Message_Title);
        } else if (!allowDesktopViewEnabled) {
            status = getString(R.string.User_Disabled_View_Screen);
            backgroundRes = getResources().getDrawable(R.drawable.bg_bar_disabled);
        } else {
            String formatStr = getString(R.string.Waiting_Room_Subtitle);
            String presenter = conferenceInfoModel.getPresenterName();
            // With no presenter, the No_Presenter text is shown on the disabled bar. With a
            // presenter, the name is substituted into the Waiting_Room_Subtitle format string and
            // shown on the waiting bar.
            if ((presenter == null) || "".equals(presenter)) {
                status = getString(R.string.No_Presenter);
                backgroundRes = getResources().getDrawable(R.drawable.bg_bar_disabled);
            } else {
                status = String.format(formatStr, presenter);
                backgroundRes = getResources().getDrawable(R.drawable.bg_bar_waiting);
            }
        }
        subtitleView.setText(status);
        // A null background keeps whatever drawable the layout already had.
        if (backgroundRes != null) {
            subtitleLayout.setBackgroundDrawable(backgroundRes);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMeetingSubjectChanged(final String meetingSubject) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                synchronized (this) {
                    setMeetingSubject(meetingSubject);
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The controller comes from the application singleton and is kept for the lifetime of the
        // fragment.
        controller = G2MApplication.instance.getController();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.waiting_room_fragment, container, false);
        dateView = (TextView) root.findViewById(R.id.date);
        timeView = (TextView) root.findViewById(R.id.time);
        meetingIdView = (TextView) root.findViewById(R.id.meeting_id);
        organizerNameView = (TextView) root.findViewById(R.id.organizername);
        presenterNameView = (TextView) root.findViewById(R.id.presentername);
        meetingSubjectView = (TextView) root.findViewById(R.id.meeting_subject);
        dialView = (TextView) root.findViewById(R.id.dial);
        pinView = (TextView) root.findViewById(R.id.pin);
        pinLayout = (LinearLayout) root.findViewById(R.id.pinLayout);
        dialLayout = (LinearLayout) root.findViewById(R.id.dialLayout);
        presenterLayout = (LinearLayout) root.findViewById(R.id.presenter_layout);
        subtitleView = (TextView) root.findViewById(R.id.subtitle_waitingroom);
        subtitleLayout = (LinearLayout) root.findViewById(R.id.waitingroom_subtitle_layout);

        SessionInfo info = SessionInfo.getInstance();
        // If no start time is stored in the session, the date and time views keep their layout
        // defaults.
        Long dateCode = info.get(SessionInfo.SessionLongKey.SESSION_INFO_MEETING_START_TIME);
        if (dateCode != null) {
            Date when = DateFormatter.toDate(dateCode.longValue());
            String dateString = DateFormatter.formatDate(when);
            dateView.setText(dateString);
            timeView.setText(DateFormatter.formatTime(when));
        }

        Integer meetingId = info.get(SessionInfo.SessionIntKey.MEETING_ID);
        if (meetingId != null) {
            // The raw meeting id is formatted by the application before it is displayed.
            String formattedMeetingId = G2MApplication.instance.formatMeetingId(meetingId.toString());
            meetingIdView.setText(formattedMeetingId);
        }

        conferenceInfoModel = controller.getConferenceInfoModel();
        // Removing before adding keeps the fragment from registering a second time when its view
        // is created again.
        conferenceInfoModel.removeListener(this);
        conferenceInfoModel.addListener(this);

        return root;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the registration made in onCreateView.
        conferenceInfoModel.removeListener(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        // The subtitle is set first, and refreshViews recomputes it again through
        // setPresenterName.
        updateSubtitle();
        refreshViews();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();
        // Undoes the dial-model registration made by the refreshViews call in onResume.
        dialInfoModel.removeListener(this);
    }
}
