/*
 * Shows the waiting room: subject, organizer, presenter, start date and time, meeting id and a
 * subtitle bar. Values come from the MeetingInfoModelImpl and SessionStateModel singletons. Model
 * callbacks move their work to the UI thread with runOnUiThread before touching views. The
 * session-state listener is added in onCreate and the meeting-info listener in onCreateView, and
 * onDestroy removes both. onResume recomputes the subtitle and re-reads the meeting info.
 */
package com.seltaren.android.presentation;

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
import com.seltaren.android.gotomeeting.IG2MController;
import com.seltaren.android.gotomeeting.R;

import java.util.Date;

import unnamed.AppEnvironment;
import unnamed.DateTimeFormatter;
import unnamed.MeetingInfoModel;
import unnamed.MeetingInfoModelImpl;
import unnamed.SessionRecord;
import unnamed.SessionState;
import unnamed.SessionStateModel;

public class WaitingRoomFragment extends Fragment
	implements View.OnTouchListener, SessionState.SessionStateListener,
	MeetingInfoModel.MeetingInfoListener {
	
	private IG2MController controller;
	
	private TextView subjectView;
	private TextView organizerView;
	private TextView presenterView;

	private TextView dateView;
	private TextView timeView;
	private LinearLayout dateLayout;
	private LinearLayout timeLayout;

	private TextView meetingIdView;
	
	private LinearLayout presenterLayout;
	private TextView subtitleView;
	private LinearLayout subtitleLayout;

	private void refreshMeetingInfo() {
		synchronized (this) {
			final MeetingInfoModel infoModel = MeetingInfoModelImpl.getInstance();
			final SessionRecord rec = infoModel.getMeetingRecord();
			
			if (rec != null) {
				setSubject(rec.getTitle());
				// The organizer line is filled from the record's description.
				setOrganizer(rec.getDescription());
			}
			// The presenter is read even when there is no record, so the presenter row and
			// subtitle are updated on every refresh.
			setPresenter(infoModel.getPresenter());
		}
	}
	
	private void updateOnUiThread () {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (this) {
					updateSubtitle();
				}
			}
		});		
	}

	private void setSubject(String subject) {
		// Null or empty values are ignored, so the previously shown text stays.
		if (!TextUtils.isEmpty(subject)) {
			subjectView.setText(subject);
		}
	}
	
	private void setOrganizer(String organizer) {
		if (!TextUtils.isEmpty(organizer)) {
			organizerView.setText(organizer);
		} 
	}
	
	private void setPresenter(String presenter) {
		// A named presenter shows the presenter row; an empty name hides it with GONE. Either way
		// the subtitle is recomputed, because it depends on the presenter.
		if (!TextUtils.isEmpty(presenter)) {
			if (!presenterLayout.isShown())
				presenterLayout.setVisibility(LinearLayout.VISIBLE);
			presenterView.setText(presenter);
		} else {
			presenterLayout.setVisibility(LinearLayout.GONE);
		}
		updateSubtitle();
	}
	
	void updateSubtitle() {
		AppEnvironment ae = AppEnvironment.getInstance();
		Context context = ae.getContext();
		
		String subtitle = "";
		Drawable bg = null;
		
		SessionState sessionState = SessionStateModel.getInstance();
		String presenter = MeetingInfoModelImpl.getInstance().getPresenter(); 
		
		// Cases are checked in order. First, a presenter or organizer with no presenter chosen
		// gets the choose-presenter prompt. Next, when the launcher's getConnectionType is false,
		// the not-supported message is shown. After that, a named presenter fills the waiting
		// text; for example "Ann" gives the Waiting_Room_Subtitle format with "Ann". Otherwise the
		// no-presenter text is shown on the disabled bar.
		if ((sessionState.isPresenter() 
				|| sessionState.getRole() == SessionState.SessionRole.ORGANIZER)
			&& TextUtils.isEmpty(presenter)) {
			
			subtitle = context.getString(R.string.Choose_Presenter);
			bg = context.getResources().getDrawable(R.drawable.bg_bar_waiting);
		} else if (!G2MApplication.launcherActivity.getConnectionType()) {
			subtitle = context.getString(R.string.Screen_Sharing_Not_Supported_Message_Title);
		} else if (!TextUtils.isEmpty(presenter)) {
			subtitle = String.format(context.getString(R.string.Waiting_Room_Subtitle), presenter);
			bg = context.getResources().getDrawable(R.drawable.bg_bar_waiting);
		} else {
			subtitle = context.getString(R.string.No_Presenter);
			bg = context.getResources().getDrawable(R.drawable.bg_bar_disabled);
		}
		
		subtitleView.setText(subtitle);
		
		// bg stays null only in the not-supported branch, so that case keeps whatever background
		// the bar already had.
		if (bg != null) {
			subtitleLayout.setBackgroundDrawable(bg);
		}
	}

    @Override
	public void onSubjectChanged(String subject) {
		// The final copy lets the anonymous Runnable capture the value.
		final String finalSubject = subject;
    	getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (this) {
					setSubject(finalSubject);
				}
			}
		});		
	}
	
	@Override
	public void onOrganizerChanged(String organizer) {
	}

	@Override
	public void onRefresh() {
		// A refresh re-evaluates only the subtitle, on the UI thread.
		updateOnUiThread();
	}

	@Override
	public void onPresenterChanged(String presenter) {
		final String finalPresenter = presenter;
    	getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (this) {
					setPresenter(finalPresenter);
				}
			}
		});		
	}

	@Override
	public void onRecordingChanged(String recordingState) {	}
	
	@Override
	public void onPresenterLeft(String presenterId) {	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		controller = G2MApplication.getController();
		SessionStateModel.getInstance().addListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
		View view = inflater.inflate(R.layout.waitingroom, container, false);
		view.setOnTouchListener(this);
		
		dateView = (TextView)view.findViewById(R.id.date);
		timeView = (TextView)view.findViewById(R.id.time);
		
		dateLayout = (LinearLayout)view.findViewById(R.id.date_layout);
		timeLayout = (LinearLayout)view.findViewById(R.id.time_layout);
		
		meetingIdView = (TextView)view.findViewById(R.id.meeting_id);
		
		organizerView = (TextView)view.findViewById(R.id.organizername);
		presenterView = (TextView)view.findViewById(R.id.presentername);
		subjectView = (TextView)view.findViewById(R.id.meeting_subject);
		presenterLayout = (LinearLayout)view.findViewById(R.id.presenter_layout);
		subtitleView = (TextView)view.findViewById(R.id.subtitle_waitingroom);
		subtitleLayout = (LinearLayout)view.findViewById(R.id.waitingroom_subtitle_layout);
		
		Date date = null;
		final SessionRecord rec = MeetingInfoModelImpl.getInstance().getMeetingRecord();
		
		if (rec != null) {
			date = rec.getStartDate();
		}
		
		// The date and time rows are made visible only when the record has a start date; otherwise
		// they keep their layout's visibility.
		if (date != null) {		
			dateLayout.setVisibility(LinearLayout.VISIBLE);
			timeLayout.setVisibility(LinearLayout.VISIBLE);
			String formattedDate = DateTimeFormatter.formatDate(date);
			dateView.setText(formattedDate);
			timeView.setText(DateTimeFormatter.formatTime(date));
		}

		// The record timestamp is shown as the meeting id after the launcher formats it.
		final Long timestamp = (rec != null) ? rec.getTimestamp() : null;
		
		if (timestamp != null) {
			String meetingId = G2MApplication.launcherActivity.formatMeetingId(timestamp.toString());
			meetingIdView.setText(meetingId);
		}
		
		// Registering after every view is looked up means meeting-info callbacks never find the
		// view fields unset.
		MeetingInfoModelImpl.getInstance().addListener(this);
		return view;
	}
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		MeetingInfoModelImpl.getInstance().removeListener(this);
		SessionStateModel.getInstance().removeListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// refreshMeetingInfo calls updateSubtitle again through setPresenter, so the subtitle ends
		// up reflecting the latest presenter.
		updateSubtitle();
		refreshMeetingInfo();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touches on the waiting room are forwarded to the activity's own touch handling.
		return getActivity().onTouchEvent(event);
	}

}
