/*
 * Hosts the recent-meetings list on phones and listens to MeetingDatabase. When a meeting is
 * chosen, it returns that meeting's id to the caller as the activity result and closes. When a
 * meeting is removed, it reloads the list. It registers as a listener in onCreate and unregisters
 * in onDestroy.
 */
package com.seltaren.android.presentation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.seltaren.android.gotomeeting.R;

import unnamed.MeetingDatabase;

public class RecentMeetingsActivityPhone extends BetterActivity implements MeetingDatabase.MeetingListener {
	private RecentMeetingsFragment meetingsFragment;
	
	@Override
	public void onMeetingChanged(String meetingId) {
		Intent data = new Intent();
		// The caller reads the chosen id from the "meeting_id" extra of the RESULT_OK intent.
		data.putExtra("meeting_id", meetingId);
		setResult(RESULT_OK, data);
		
		finish();
	}
	
	@Override
	public void onMeetingRemoved() {
		meetingsFragment.refreshMeetings();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.recent_meetings_activity_phone);
		MeetingDatabase.getInstance().addListener(this);
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		meetingsFragment = (RecentMeetingsFragment) fragmentManager.findFragmentById(R.id.recentMeetingsActivityPhoneFragmentContainer);
		// A new fragment is added only when the container is empty, so after recreation the
		// restored fragment is reused instead of being duplicated.
		if (meetingsFragment == null) {
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			meetingsFragment = new RecentMeetingsFragment();
			fragmentTransaction.add(R.id.recentMeetingsActivityPhoneFragmentContainer, meetingsFragment);
			fragmentTransaction.commit();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		MeetingDatabase.getInstance().removeListener(this);
	}
}
