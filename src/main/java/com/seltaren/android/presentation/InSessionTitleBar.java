/*
 * Shows the current meeting subject as the in-session title, and opens the leave-meeting dialog
 * from its leave button. The title is read from the meeting info model both when the view inflates
 * and when it is attached. While attached, the view listens to the model, so subject changes
 * update the title; every other meeting info change is ignored.
 */
package com.seltaren.android.presentation;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;
import com.google.inject.Inject;

import roboguice.RoboGuice;

import unnamed.LeaveMeetingDialogs;
import unnamed.MeetingInfoModel;
import unnamed.MeetingInfoModelImpl;

public class InSessionTitleBar extends RelativeLayout implements MeetingInfoModel.MeetingInfoListener
{
	@Inject
	private LeaveMeetingDialogs leaveController;

	public InSessionTitleBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// Dependency injection
		RoboGuice.getInjector(context).injectMembers(this);
	}

	/**
	 * Posts to the UI thread so that model callbacks can call it from any thread; the Context must
	 * be an Activity.
	 */
	private void setTitle(final String title)
	{
		((Activity)getContext()).runOnUiThread(new Runnable()
		{
			public void run()
			{
				((TextView)findViewById(R.id.insession_titlebar_title)).setText(title);
			}
		});
	}

	@Override
	public void onSubjectChanged(String subject)
	{
		setTitle(subject);
	}

	@Override
	public void onMeetingIdChanged(String meetingId) { /* Do Nothing */ }
	@Override
	public void onOrganizerChanged(String organizer) { /* Do Nothing */ }
	@Override
	public void onStartTimeChanged(String startTime) { /* Do Nothing */ }
	@Override
	public void onEndTimeChanged(String endTime) { /* Do Nothing */ }

	@Override
	protected void onFinishInflate()
	{
		((ImageView)findViewById(R.id.insession_titlebar_leave_button)).setOnClickListener(new LeaveButtonListener());
		MeetingInfoModel model = MeetingInfoModelImpl.getInstance();
		setTitle(model.getMeetingInfo().getSubject());
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		MeetingInfoModel model = MeetingInfoModelImpl.getInstance();
		// Read again on attach because subject changes made while the view was detached were not
		// delivered to it.
		setTitle(model.getMeetingInfo().getSubject());
		model.addListener(this);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// Removed before super so the model stops calling back into a view that is leaving the
		// window.
		MeetingInfoModelImpl.getInstance().removeListener(this);
		super.onDetachedFromWindow();
	}

	class LeaveButtonListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			leaveController.showLeaveDialog((Activity)getContext());
		}
	}
}
