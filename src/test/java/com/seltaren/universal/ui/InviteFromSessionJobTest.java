package com.seltaren.universal.ui;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.seltaren.android.gotomeeting.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job: in a meeting, the attendee list's invite button hands an e-mail with the meeting's details
 * (from the join's answer) to the device's mail apps.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteFromSessionJobTest extends InSessionScreens {

    @Test
    public void inviteFromTheAttendeeList() throws Exception {
        joinIntoSession();
        top().findViewById(R.id.insession_footer_attendees).performClick();
        runUntil(() -> top().findViewById(R.id.AttendeeListInviteButton) != null
                && top().findViewById(R.id.AttendeeListInviteButton).isShown(), 5000);
        Application app = RuntimeEnvironment.getApplication();
        top().findViewById(R.id.AttendeeListInviteButton).performClick();
        String body = Screens.mailedInvitation("Weekly");
        long id = meetings.get(0);
        String idText = Long.toString(id);
        assertTrue(body, body.contains(services.url() + app.getString(R.string.joinString) + id + "\n"));
        assertTrue(body, body.contains(String.format(app.getString(R.string.MeetingID),
                idText.substring(0, 3) + "-" + idText.substring(3, 6) + "-" + idText.substring(6))));
        // the meeting's audio, as the join's answer gave it: by phone and internet
        assertTrue(body, body.contains(app.getString(R.string.EmailMessage2_Hybrid)));
        assertTrue(body, body.contains(app.getString(R.string.G2MRegistered) + "\u00AE\n" + app.getString(R.string.G2MTM) + "\u2122\n"));
    }
}
