package com.seltaren.universal.ui.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.universal.miscellaneous.IG2MController;
import com.seltaren.universal.models.IInSessionModel;
import com.seltaren.universal.models.IMeetingModel;
import com.seltaren.universal.models.InSessionModel;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.networking.rest.IMeetingInfo;
import com.seltaren.universal.util.DateTime;

import java.util.Date;

/**
 * Shows meeting details while the user waits. Changes from the meeting model and the in-session
 * model update the views, and touches are forwarded to the activity.
 */
public class WaitingRoomFragment extends Fragment implements IMeetingModel.MeetingModelListener, View.OnTouchListener, IInSessionModel.IInSessionModelListener {

    /** Shows the meeting ID */
    private TextView _meetingID;

    /** Last updated organizer when the model notifies the listener */
    private TextView _organizer;

    /** Last updated presenter when the model notifies the listener */
    private TextView _presenter;

    /** Last updated subject when the model notifies the listener */
    private TextView _meetingSubject;
    private TextView _date;
    private TextView _time;
    private LinearLayout _dateLayout;
    private LinearLayout _timeLayout;
    private LinearLayout _presenterLayout;
    private TextView _subTitle;
    private LinearLayout _subTitleLayout;

    private IG2MController _g2mController;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        _g2mController = G2MApplication.getG2MController();

        // Registered in onCreate and removed in onDestroy.
        InSessionModel.getInSessionModel().registerListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.waitingroom, container, false);
        // Touches anywhere in the root go to the activity's onTouchEvent.
        rootView.setOnTouchListener(this);

        _date = (TextView) rootView.findViewById(R.id.date);
        _time = (TextView) rootView.findViewById(R.id.time);
        _dateLayout = (LinearLayout) rootView.findViewById(R.id.date_layout);
        _timeLayout = (LinearLayout) rootView.findViewById(R.id.time_layout);

        _meetingID = (TextView) rootView.findViewById(R.id.meeting_id);
        _organizer = (TextView) rootView.findViewById(R.id.organizername);
        _presenter = (TextView) rootView.findViewById(R.id.presentername);
        _meetingSubject = (TextView) rootView.findViewById(R.id.meeting_subject);
        _presenterLayout = (LinearLayout) rootView.findViewById(R.id.presenter_layout);
        _subTitle = (TextView) rootView.findViewById(R.id.subtitle_waitingroom);
        _subTitleLayout = (LinearLayout) rootView.findViewById(R.id.waitingroom_subtitle_layout);

        // Meeting info may be null. In that case the date, time and ID keep their layout defaults.
        IMeetingInfo mtgInfo = MeetingModel.getInstance().getMeetingInfo();
        Date startTime = null;
        if (mtgInfo != null) {
            startTime = mtgInfo.getStartTime();
        }
        // The date and time rows are made visible only when a start time is known. Otherwise their
        // visibility comes from the layout.
        if (startTime != null) {
            _dateLayout.setVisibility(View.VISIBLE);
            _timeLayout.setVisibility(View.VISIBLE);
            String dayOfTheWeek = DateTime.getFormattedDate(startTime);
            _date.setText(dayOfTheWeek);
            _time.setText(DateTime.getFormattedTime(startTime));
        }

        Long meetingId = null;
        if (mtgInfo != null) {
            meetingId = mtgInfo.getMeetingId();
        }
        if (meetingId != null) {
            // The numeric ID is shown with separators added for display.
            String displayMeetingId = MeetingModel.addMeetingIdSeparators(meetingId.toString());
            _meetingID.setText(displayMeetingId);
        }

        // Registered only after the views are found, so callbacks can use them. It is removed in
        // onDestroy.
        MeetingModel.getInstance().registerListener(this);

        return rootView;
    }

    /**
     * Uses MeetingModel to get the user's local meeting information, and sets it on the appropriate views.
     */
    private void updateMeetingInfo() {
        synchronized (this) {
            IMeetingModel meetingModel = MeetingModel.getInstance();
            IMeetingInfo meetingInfo = meetingModel.getMeetingInfo();

            if (meetingInfo != null) {
                updateMeetingTitleOnUI(meetingInfo.getSubject());
                updateMeetingOrganizerOnUI(meetingInfo.getOrganizerName());
            }

            // The presenter row and subtitle are refreshed even when meeting info is null.
            updateMeetingPresenterOnUI(meetingModel.getPresenterName());
        }
    }

    /**
     * Called after the presenter name was set on the MeetingModel and sets the text on TextView appropriately on the UI thread.
     *
     * @param presenterName the presenter name, or null or empty to hide the presenter row
     */
    private void updateMeetingPresenterOnUI(String presenterName) {
        // A null or empty name hides the presenter row.
        if (!TextUtils.isEmpty(presenterName)) {
            // isShown also checks ancestors. Visibility is set only when the row is not already
            // shown.
            if (!_presenterLayout.isShown()) {
                _presenterLayout.setVisibility(View.VISIBLE);
            }
            _presenter.setText(presenterName);
        } else {
            _presenterLayout.setVisibility(View.GONE);
        }

        // The subtitle depends on the presenter, so it is recomputed after every presenter change.
        setWaitingRoomSubTitleText();
    }

    /**
     * Called after the meeting title had been set on the MeetingModel and invoked this on the UI thread to set the text on TextView.
     *
     * @param subject the meeting title
     */
    private void updateMeetingTitleOnUI(String subject) {
        // A null or empty subject leaves the previous text.
        if (!TextUtils.isEmpty(subject)) {
            _meetingSubject.setText(subject);
        }
    }

    /**
     * Called after organizer name had been set on the UI thread.
     */
    private void updateMeetingOrganizerOnUI(String organizer) {
        // A null or empty organizer leaves the previous text.
        if (!TextUtils.isEmpty(organizer)) {
            _organizer.setText(organizer);
        }
    }

    @Override
    public void updatePresenter(final String userId) {
        // Model callbacks can arrive off the UI thread, so view updates are posted to it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    updateMeetingPresenterOnUI(userId);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both model listeners are removed together.
        MeetingModel.getInstance().unregisterListener(this);
        InSessionModel.getInSessionModel().unregisterListener(this);
    }

    @Override
    public void updateMeetingTitle(final String newSubject) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    updateMeetingTitleOnUI(newSubject);
                }
            }
        });

    }

    @Override
    public void updateOrganizer(final String organizerName) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    updateMeetingOrganizerOnUI(organizerName);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // updateMeetingInfo recomputes the subtitle again through updateMeetingPresenterOnUI.
        setWaitingRoomSubTitleText();
        updateMeetingInfo();
    }

    /**
     * Called when one of our child views are touched. We don't care which one, because we're passing all touches to Activity's onTouchEvent().
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return getActivity().onTouchEvent(event);
    }

    /**
     * Left empty. The views are refreshed by the per-field callbacks and by onResume.
     */
    @Override
    public void updateMeetingInfo(IMeetingInfo meetingInfo) {
    }

    @Override
    public void onCanViewScreenChanged(boolean isAllowed) {
        // Posted to the UI thread because this touches views.
        updateWaitingRoomSubTitleTextUI();
    }

    @Override
    public void onUserRoleUpdated() {
        updateWaitingRoomSubTitleTextUI();
    }

    private void updateWaitingRoomSubTitleTextUI() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    setWaitingRoomSubTitleText();
                }
            }
        });
    }

    /**
     * Updates the subtitle text in the waiting room.
     */
    void setWaitingRoomSubTitleText() {

        // Strings and drawables come from the application context.
        Context context = ApplicationModel.getInstance().getContext();
        String text = "";
        Drawable background = null;

        // fetch the models that we're about to use
        IInSessionModel inSessionModel = InSessionModel.getInSessionModel();

        String presenterName = MeetingModel.getInstance().getPresenterName();

        // if the user is the first organizer or an organizer and there's no presenter, tell them to choose one.
        if ((inSessionModel.isFirstOrganizer() || inSessionModel.getUserRole() == IInSessionModel.UserRole.ORGANIZER) && TextUtils.isEmpty(presenterName)) {
            text = context.getString(R.string.Choose_Presenter);
            background = context.getResources().getDrawable(R.drawable.bg_bar_waiting);
        } else {
            // if screen sharing isn't supported, mention it.
            if (!InSessionModel.getInSessionModel().isScreenSharingSupported()) {
                // The background stays null here, so the bar keeps whatever background it already
                // had.
                text = context.getString(R.string.Screen_Sharing_Not_Supported_Message_Title);
                // otherwise we can screen share and we have a presenter. show the presenter's name
            } else if (!TextUtils.isEmpty(presenterName)) {
                text = String.format(context.getString(R.string.Waiting_Room_Subtitle), presenterName);
                background = context.getResources().getDrawable(R.drawable.bg_bar_waiting);
                // we are allowed to share, but we have no presenter. show "No presenter"
            } else {
                text = context.getString(R.string.No_Presenter);
                background = context.getResources().getDrawable(R.drawable.bg_bar_disabled);
            }
        }

        _subTitle.setText(text);

        // A null background leaves the current one unchanged.
        if (background != null) {
            _subTitleLayout.setBackgroundDrawable(background);
        }

    }

    /**
     * Name, email and meeting ID changes are ignored by this screen.
     */
    @Override
    public void onUserNameChanged(String newUserName) {
    }

    @Override
    public void onUserEmailChanged(String newUserEmail) {
    }

    @Override
    public void onMeetingIdChanged(String meetingId) {
    }
}
