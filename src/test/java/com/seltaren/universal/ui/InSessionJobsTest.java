/*
 * Tests whole in-session flows from the program's start. Meetings are created or started on the
 * inherited web-service and collaboration fixtures and joined by ID. The tests then wait with
 * runUntil for screens, dialogs, notifications and the application state that G2MApplication
 * reports. The flows covered are the hallway, a bad meeting ID, the password prompts, leaving the
 * meeting, the foreground service and the meeting info page.
 */
package com.seltaren.universal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.seltaren.android.gotomeeting.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The in-session jobs, from the program's start, on the web-service and collaboration-server stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class InSessionJobsTest extends InSessionScreens {

    @Test
    public void meetingNotStartedShowsTheHallway() throws Exception {
        // A recurring meeting that is created but not started, so joining it lands in the hallway.
        long id = createMeeting("{\"meetingType\":\"recurring\",\"subject\":\"Later\"}");
        joinFromStart(Long.toString(id));
        // Waits up to 20 s for the organizer-login layout that the hallway shows.
        runUntil(() -> top().findViewById(R.id.organizerloginLayout) != null, 20000);
        assertNotNull(top().findViewById(R.id.organizerloginLayout));
        // The in-session screen, with its footer, holds the hallway until the organizer starts.
        assertEquals(com.seltaren.android.gotomeeting.G2MApplication.EnumApplicationState.Hallway,
                com.seltaren.android.gotomeeting.G2MApplication.getApplicationState());
        assertNotNull(top().findViewById(R.id.insession_footer));
        // The audio button is hidden while in the hallway.
        assertTrue(!top().findViewById(R.id.insession_footer_audio).isShown());
        // The program's notification tells that the meeting waits for its organizer.
        android.app.NotificationManager nm = (android.app.NotificationManager) top().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The program's notification is found by its fixed ID.
        android.app.Notification n = shadowOf(nm).getNotification(com.seltaren.universal.ui.helpers.G2MNotification.NOTIFICATION_ID);
        assertNotNull(n);
        assertEquals(top().getString(R.string.Notification_Hallway_Text), String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)));
    }

    @Test
    public void aHallwayThatIsLeftPollsItsMeetingNoMore() throws Exception {
        long id = createMeeting("{\"meetingType\":\"recurring\",\"subject\":\"Later\"}");
        joinFromStart(Long.toString(id));
        runUntil(() -> top().findViewById(R.id.organizerloginLayout) != null, 20000);
        // Leaving from the hallway goes through the same Leave_Session confirmation as leaving a
        // running meeting.
        top().findViewById(R.id.insession_titlebar_leave_button).performClick();
        String title = top().getString(R.string.Leave_Session);
        runUntil(() -> dialog(title) != null, 5000);
        dialog(title).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        runUntil(() -> top().getClass().getSimpleName().equals("PostMeetingActivity"), 10000);
        // Else its retries, every 5 s, join the next meeting a second time.
        assertTrue(!roboguice.RoboGuice.getInjector(top()).getInstance(com.seltaren.universal.helpers.join.IJoinMeetingFlowController.class).isPolling());
    }

    @Test
    public void wrongMeetingIdShowsTheError() throws Exception {
        // An ID for which the service has no meeting.
        joinFromStart("999999999");
        runUntil(() -> shownDialogs().contains(RuntimeEnvironment.getApplication().getString(R.string.Unable_To_Join_Session_Title)), 20000);
        // The dialog's title and message are expected joined by ": ".
        assertTrue(shownDialogs().contains(RuntimeEnvironment.getApplication().getString(R.string.Unable_To_Join_Session_Title)
                + ": " + RuntimeEnvironment.getApplication().getString(R.string.No_Such_Meeting_Message)));
    }

    @Test
    public void joinByIdReachesTheInSessionScreenWithItsService() throws Exception {
        joinIntoSession();
        assertEquals(com.seltaren.android.gotomeeting.G2MApplication.EnumApplicationState.WaitingRoom, com.seltaren.android.gotomeeting.G2MApplication.getApplicationState());
        assertNotNull(top().findViewById(R.id.insession_footer));
        // Q&A and Hand are a webinar's.
        assertTrue(!top().findViewById(R.id.insession_footer_qanda).isShown() && !top().findViewById(R.id.insession_footer_hand).isShown());
        // The title bar shows the meeting's subject.
        assertEquals("Weekly", ((android.widget.TextView) top().findViewById(R.id.insession_titlebar_title)).getText().toString());
        // G2MService runs in the foreground with the meeting's notification.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
    }

    @Test
    public void leaveTheMeetingFromTheTitleBar() throws Exception {
        joinIntoSession();
        top().findViewById(R.id.insession_titlebar_leave_button).performClick();
        // An attendee is asked to confirm in a plain dialog.
        String title = top().getString(R.string.Leave_Session);
        runUntil(() -> dialog(title) != null, 5000);
        dialog(title).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the leave moves the application to the PostMeeting state.
        runUntil(() -> com.seltaren.android.gotomeeting.G2MApplication.getApplicationState() == com.seltaren.android.gotomeeting.G2MApplication.EnumApplicationState.PostMeeting, 10000);
        assertEquals(com.seltaren.android.gotomeeting.G2MApplication.EnumApplicationState.PostMeeting, com.seltaren.android.gotomeeting.G2MApplication.getApplicationState());
        // The service leaves the foreground with its notification.
        assertTrue(!shadowOf(service.get()).isLastForegroundNotificationAttached() || shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void meetingPasswordIsAskedAndChecked() throws Exception {
        // The meeting is started first and then marked as needing a password.
        long id = startMeeting();
        services.meeting(id).passwordRequired = true;
        // Replaces the organizer endpoint with one created with the password opensesame.
        organizer = new OrganizerEndpoint(collab, services.meeting(id).session, "opensesame");
        joinFromStart(Long.toString(id));
        String ask = top().getString(R.string.Meeting_Pwd_Title);
        runUntil(() -> dialog(ask) != null, 30000);
        ((EditText) dialog(ask).findViewById(R.id.meeting_pwd)).setText("open sesame");
        // The first attempt, "open sesame" with a space, is wrong, so the incorrect-password
        // dialog follows.
        dialog(ask).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        String wrong = top().getString(R.string.InCorrect_Pwd_Title);
        runUntil(() -> dialog(wrong) != null, 15000);
        ((EditText) dialog(wrong).findViewById(R.id.meeting_pwd)).setText("opensesame");
        // The second attempt matches, and the join continues into the waiting room.
        dialog(wrong).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        runUntil(() -> com.seltaren.android.gotomeeting.G2MApplication.getApplicationState() == com.seltaren.android.gotomeeting.G2MApplication.EnumApplicationState.WaitingRoom
                && top().getClass().getSimpleName().startsWith("InSessionActivity"), 20000);
        assertEquals(com.seltaren.android.gotomeeting.G2MApplication.EnumApplicationState.WaitingRoom, com.seltaren.android.gotomeeting.G2MApplication.getApplicationState());
        // The password's progress is gone.
        String checking = top().getString(R.string.Processing_Meeting_Pwd);
        // No dialog still showing may contain the Processing_Meeting_Pwd text.
        assertTrue(org.robolectric.shadows.ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d.isShowing() && texts(d.getWindow().getDecorView()).contains(checking)));
    }

    @Test
    public void meetingInfoShowsTheMeeting() throws Exception {
        joinIntoSession();
        // Meeting info is reached through the settings tab, then session_info.
        top().findViewById(R.id.insession_footer_settings).performClick();
        runUntil(() -> top().findViewById(R.id.session_info) != null, 5000);
        top().findViewById(R.id.session_info).performClick();
        runUntil(() -> top().findViewById(R.id.meeting_id) != null && top().findViewById(R.id.meeting_id).isShown(), 5000);
        // The meeting ID is shown in the grouped form with dashes.
        assertEquals("412-000-001", ((android.widget.TextView) top().findViewById(R.id.meeting_id)).getText().toString());
    }
}
