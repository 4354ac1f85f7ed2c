/*
 * Checks which meetings the join page offers for quick join. One calendar event starting half an
 * hour from now is installed through FakeCalendarProvider, and two meetings are recorded in
 * RecentMeetingsModel, one recurring and one with a date. The home screen's quick-join rows are
 * read as title and session id, and only the calendar event and the recurring meeting are
 * expected. The recent meetings list is then started for a result, the dated meeting is chosen
 * there, and its result is handed back to the home screen, whose MeetingModel then holds that
 * meeting's id.
 */
package com.seltaren.universal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.miscellaneous.RecentMeetingsModel;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.ui.activities.HomeScreenActivityPhone;
import com.seltaren.universal.ui.activities.RecentMeetingsActivityPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Job: the join page offers the calendar's meetings and the recurring meetings joined before for
 * quick join; the recent meetings list hands the chosen meeting back to the join page.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickJoinJobTest {

    @Test
    public void recentAndCalendarMeetingsOffered() {
        // 30 * 60 * 1000 ms puts the start half an hour ahead, so the one-hour event is still
        // upcoming when the home screen reads the calendar.
        long start = System.currentTimeMillis() + 30 * 60 * 1000L;
        FakeCalendarProvider.install().event(1, "Design review", start, start + 3600000L, FakeCalendarProvider.JOIN_URL);
        // meetings joined before, as the join service records them
        RecentMeetingsModel.getInstance().addRecentMeeting("Weekly standup", "111222333", "RECURRING", "Olive Organizer");
        // This meeting carries a date text instead of "RECURRING"; it is the one left off the
        // quick-join list, as the size of 2 shows.
        RecentMeetingsModel.getInstance().addRecentMeeting("Budget", "444555666", "Dec 1, 10:00 AM", "Olive Organizer");

        HomeScreenActivityPhone home = (HomeScreenActivityPhone) Screens.start();
        ViewGroup upcoming = home.findViewById(R.id.UpcomingMeetings);
        List<String> offered = new ArrayList<String>();
        for (int i = 0; i < upcoming.getChildCount(); i++) {
            // Each row becomes title, space, session id, e.g. "Weekly standup 111222333".
            offered.add(((TextView) upcoming.getChildAt(i).findViewById(R.id.QuickJoinTitle)).getText() + " "
                    + ((TextView) upcoming.getChildAt(i).findViewById(R.id.QuickJoinSessionId)).getText());
        }
        // The calendar meeting's id is shown grouped by dashes, while the recent meeting's id
        // appears exactly as it was recorded.
        assertTrue(offered.toString(), offered.contains("Design review 123-456-789"));
        assertTrue(offered.toString(), offered.contains("Weekly standup 111222333"));
        assertEquals(offered.toString(), 2, offered.size());

        // the recent meetings list: choosing one hands it back to the join page
        home.findViewById(R.id.JoinMeetingRecentMeetingsButton).performClick();
        // Peeking keeps the request's intent, which the result must later be matched against.
        Intent asked = shadowOf(home).peekNextStartedActivityForResult().intent;
        RecentMeetingsActivityPhone recent = Screens.next();
        ListView list = recent.findViewById(R.id.recentMeetingsFragmentListView);
        assertEquals(2, list.getAdapter().getCount());
        // Adapter items are cursor rows in no fixed order, so Budget's position is found by its
        // meeting_id column: 0 if the first row holds it, else 1.
        int budget = ((android.database.Cursor) list.getAdapter().getItem(0)).getString(
                ((android.database.Cursor) list.getAdapter().getItem(0)).getColumnIndex("meeting_id")).equals("444555666") ? 0 : 1;
        list.performItemClick(list.getChildAt(budget), budget, list.getAdapter().getItemId(budget));
        assertTrue(recent.isFinishing());
        // Robolectric does not pass results back on its own; receiveResult hands the recent list's
        // result code and intent to the home screen as the answer to the request peeked above.
        shadowOf(home).receiveResult(asked, shadowOf(recent).getResultCode(), shadowOf(recent).getResultIntent());
        assertEquals("444555666", MeetingModel.getInstance().getMeetingId());
    }
}
