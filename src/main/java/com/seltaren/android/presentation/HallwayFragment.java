/*
 * A fragment that shows the current session's subject, start date and time, formatted id and
 * description, all read from the SessionRecord held by the MeetingInfoModelImpl singleton.
 * onCreateView inflates the layout and caches its views, and onResume then calls
 * refreshMeetingInfo, which copies the record into those views on the UI thread. The views must
 * therefore exist before a refresh runs. Touches on the root view are passed to the host
 * activity's onTouchEvent. handleMessage2 reacts only to message code 45, and shows a
 * DuplicateAttendeeDialog when the record's type asks for one.
 */
package com.seltaren.android.presentation;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;

import java.util.Date;

import roboguice.fragment.RoboFragment;
import roboguice.inject.ContextSingleton;

import unnamed.DateTimeFormatter;
import unnamed.DuplicateAttendeeDialog;
import unnamed.Log2;
import unnamed.MeetingInfoModelImpl;
import unnamed.MeetingStatus;
import unnamed.MessageHandler;
import unnamed.SessionRecord;

/**
 * RoboGuice keeps one instance of this fragment per context wherever it is injected.
 */
@ContextSingleton
public class HallwayFragment extends RoboFragment implements View.OnTouchListener, MessageHandler {
	private TextView dateText;
	private TextView timeText;
	private LinearLayout dateLayout;
	private LinearLayout timeLayout;
	private TextView meetingIdText;
	private TextView organizerText;
	private TextView subjectText;
	/**
	 * Starts empty, then takes the record's description on each refresh, and may become null
	 * there.
	 */
	private String organizerName = "";
	
	/**
	 * Handles messages posted to this fragment.
	 */
	@Override
	public boolean handleMessage2(Message msg) {
		// A message counts as handled unless it falls into the default branch.
		boolean handled = true;
		switch (msg.what) {
		case 45:
			SessionRecord status = MeetingInfoModelImpl.getInstance().getSessionRecord();
			// Code 45 is consumed for every record type, but the dialog appears only for
			// WebinarDuplicateAttendee.
			if (status.getType() == MeetingStatus.Status.WebinarDuplicateAttendee) {
				new DuplicateAttendeeDialog().show(getActivity());
			}
			break;

		default:
			// Any other code is logged and returned as false, which reports it as not handled.
			Log2.info("HallwayFragment: Unexpected handler message: " + msg.what);
			handled = false;
			break;
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment attaches the returned view to the container
		// itself.
		View content = inflater.inflate(R.layout.hallway, container, false);
		dateText = (TextView)content.findViewById(R.id.date);
		timeText = (TextView)content.findViewById(R.id.time);
		dateLayout = (LinearLayout)content.findViewById(R.id.date_layout);
		timeLayout = (LinearLayout)content.findViewById(R.id.time_layout);
		meetingIdText = (TextView)content.findViewById(R.id.meeting_id);
		organizerText = (TextView)content.findViewById(R.id.organizername);
		subjectText = (TextView)content.findViewById(R.id.meeting_subject);
		// The root view forwards its touches to onTouch below.
		content.setOnTouchListener(this);
		return content;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The views are refreshed on every resume, so returning to the fragment picks up the
		// latest record.
		refreshMeetingInfo();
	}
	
	void refreshMeetingInfo() {
		// getActivity() must not be null here, which holds while the fragment is resumed.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (this) {

					SessionRecord meetingInfo = MeetingInfoModelImpl.getInstance().getSessionRecord();
					String subject = meetingInfo.getTitle();
					// A null field leaves the view's previous text in place, and the same holds
					// for the date, id and description below.
					if (subject != null) {
						subjectText.setText(subject);
					}
					Date sTime = meetingInfo.getStartDate();
					String date;
					// The date and time rows become visible only once a start date exists; without
					// one they keep the visibility set by the layout.
					if (sTime != null) {
						date = DateTimeFormatter.formatDate(sTime);
						dateLayout.setVisibility(View.VISIBLE);
						timeLayout.setVisibility(View.VISIBLE);
						dateText.setText(date);
						timeText.setText(DateTimeFormatter.formatTime(sTime));
					}
					Long meetingId = meetingInfo.getTimestamp();
					if (meetingId != null) {
						// The numeric value from getTimestamp is turned into a decimal string
						// before AppState.formatId formats it.
						String formattedId = G2MApplication.AppState.formatId(meetingId.toString());
						meetingIdText.setText(formattedId);
					}
					// The field is overwritten even when the description is null.
					organizerName = meetingInfo.getDescription();
					if (organizerName != null) {
						organizerText.setText(organizerName);
					}
				}
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns whatever the activity returns. InSessionActivityTablet, for example, hides its
		// panels and returns false, so the touch is not consumed.
		return getActivity().onTouchEvent(event);
	}
	
}
