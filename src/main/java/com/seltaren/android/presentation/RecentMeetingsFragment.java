/*
 * Lists recent meetings through an adapter fed by MeetingDatabase cursors. A tap reports the row's
 * meeting id through MeetingDatabase.notifyMeetingChanged. A long press queues a confirmation
 * dialog, and confirming it removes the meeting from the database. refreshMeetings reloads the
 * cursor and is what the phone activity calls when a meeting is removed. The header swallows
 * touches so they never reach the views beneath it.
 */
package com.seltaren.android.presentation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.seltaren.android.gotomeeting.R;

import unnamed.DialogHelper2;
import unnamed.MeetingDatabase;
import unnamed.RecentMeetingsAdapter;

public class RecentMeetingsFragment extends Fragment implements View.OnTouchListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private RecentMeetingsAdapter adapter;
	
	/**
	 * Holds the id captured when the long press happened; only the positive button removes the
	 * meeting, and every other button leaves it in place.
	 */
	class DeleteMeetingListener implements DialogInterface.OnClickListener {
		
		private String meetingId;
		
		public DeleteMeetingListener(String meetingId) {
			this.meetingId = meetingId;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				MeetingDatabase.getInstance().removeMeeting(meetingId);
				dialog.dismiss();
				break;
			default:
				break;
			}						
		}
		
	}
	
	/**
	 * Hands the adapter a fresh cursor from getMeetings; onCreateView must have run first, or
	 * adapter is still null.
	 */
	public void refreshMeetings() {
		adapter.changeCursor(MeetingDatabase.getInstance().getMeetings());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.recent_meetings_fragment, container, false);
		FrameLayout header = (FrameLayout)view.findViewById(R.id.recentMeetingsHeader);
		header.setOnTouchListener(this);
		ListView listView = (ListView)view.findViewById(R.id.recentMeetingsFragmentListView);
		//set the list view's empty view to a different layout than the default android one
		listView.setEmptyView(view.findViewById(R.id.recentMeetingsFragmentEmptyListView));
		adapter = new RecentMeetingsAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		return view;
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// The item at a position is the adapter's cursor moved to that row, so columns are read
		// from it by name.
		Cursor cursor = (Cursor)adapter.getItem(position);
		String meetingId = cursor.getString(cursor.getColumnIndex("meeting_id"));
		
		MeetingDatabase.getInstance().notifyMeetingChanged(meetingId);
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		//prompt to delete item
		Cursor cursor = (Cursor)adapter.getItem(position);
		// Both values are read before the dialog is built, because the cursor is only positioned
		// on this row for the duration of this call.
		final String meetingId = cursor.getString(cursor.getColumnIndex("meeting_id"));
		String meetingTitle = cursor.getString(cursor.getColumnIndex("meeting_title"));
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
		alertBuilder.setNegativeButton(R.string.Cancel_Button, null);
		alertBuilder.setPositiveButton(R.string.Remove_Button, new DeleteMeetingListener(meetingId));
		alertBuilder.setCancelable(true);
		alertBuilder.setTitle(R.string.Recent_Meetings_Delete_Dialog_Title);
		// The meeting title is substituted into the localized message so the user sees which
		// meeting will be removed.
		String messageText = String.format(getString(R.string.Recent_Meetings_Delete_Dialog_Message), meetingTitle);
		alertBuilder.setMessage(messageText);
		DialogHelper2.getInstance().enqueueDialog(alertBuilder.create(), getActivity());
		// Returning true consumes the long press, so no item click is delivered for the same
		// gesture.
		return true;
	}
	
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Consume touch events so they don't fall through to the views below.
		return true;
	}
}
