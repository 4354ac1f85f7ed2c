package com.seltaren.universal.services;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.seltaren.universal.helpers.VersionCheck;
import com.seltaren.universal.miscellaneous.RecentMeetingsModel;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.storage.RecentMeetingsDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import standin.meetings.MeetingServices;

/** A joined meeting is kept in the recent meetings database for a quick join, and can be removed. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RecentMeetingsTest {
    private StandIns _standIns;

    @Before
    public void setUp() throws Exception {
        _standIns = new StandIns();
        // Drops any store version answer kept from an earlier test, as StandIns.close also does,
        // so the join's version gate starts fresh.
        VersionCheck.getInstance().refreshVersionInfo();
    }

    @After
    public void tearDown() {
        _standIns.close();
    }

    /**
     * Scans every recent-meeting row and counts those whose column equals value exactly; it always
     * closes the cursor.
     */
    private static int count(String column, String value) {
        Cursor cursor = RecentMeetingsModel.getInstance().getRecentMeetings();
        int found = 0;
        while (cursor.moveToNext()) {
            if (value.equals(cursor.getString(cursor.getColumnIndexOrThrow(column)))) {
                found++;
            }
        }
        cursor.close();
        return found;
    }

    @Test
    public void joinedMeetingIsKeptAndCanBeRemoved() throws Exception {
        _standIns.signIn();
        MeetingServices.Meeting meeting = StandIns.meetNow(_standIns.meetings, "Retro");
        // After sign-out, the joins below go through the attendee join flow rather than as the
        // host.
        StandIns.organizerModel().logoutOrganizer();

        // The meeting is joined twice; each count below must still be 1, so a repeat join updates
        // the row instead of adding another.
        assertEquals(6, JoinMeetingTest.join(Long.toString(meeting.meetingId)));
        assertEquals(6, JoinMeetingTest.join(Long.toString(meeting.meetingId)));
        // The database stores the ID with separators, so rows are matched on that form, while
        // deleteRecentMeeting is given the plain digits.
        String id = MeetingModel.addMeetingIdSeparators(Long.toString(meeting.meetingId));
        assertEquals(1, count(RecentMeetingsDatabase.MEETING_ROW_MEETING_ID, id));
        assertEquals(1, count(RecentMeetingsDatabase.MEETING_ROW_TITLE, "Retro"));
        assertEquals(1, count(RecentMeetingsDatabase.MEETING_ROW_ORGANIZER, "Olive Organizer"));

        RecentMeetingsModel.getInstance().deleteRecentMeeting(Long.toString(meeting.meetingId));
        // The title and organizer rows are not checked again because the meeting-ID count alone
        // shows the row is gone.
        assertEquals(0, count(RecentMeetingsDatabase.MEETING_ROW_MEETING_ID, id));
    }
}
