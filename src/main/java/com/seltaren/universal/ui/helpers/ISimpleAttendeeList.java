package com.seltaren.universal.ui.helpers;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.seltaren.universal.models.Participant;

/**
 * The purpose of this interface is to help populate a list view
 * with all the participants in a given meeting.
 *
 */
public interface ISimpleAttendeeList {
	/**
	 * Call initialize with the list view and title to fill before reading participants by
	 * position, and call cleanup when done.
	 */
	void initialize(ListView listView, Activity activity, TextView titleTextView);
	public Participant getParticipantAt(int position);
	public void cleanup();
}
