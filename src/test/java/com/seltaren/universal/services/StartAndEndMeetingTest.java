package com.seltaren.universal.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.networking.rest.ISessionInfo;
import com.seltaren.universal.networking.rest.session.NetworkConnection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import standin.meetings.MeetingServices;

/** The organizer starts a scheduled meeting, meets now, and ends the meeting. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartAndEndMeetingTest {
    @Rule
    public final StandIns.SignedIn _standIns = new StandIns.SignedIn();

    static NetworkConnection collaborationServer() {
        ISessionInfo session = MeetingModel.getInstance().getSessionInfo();
        return session.getStripeMembers().get(0).getNetworkConnections().get(0);
    }

    @Test
    public void startScheduledMeetingThenEndIt() throws Exception {
        // Starting one hour ahead keeps the meeting scheduled and not yet running, so startMeeting
        // is what opens its session.
        long start = System.currentTimeMillis() + 3600 * 1000L;
        MyMeetingsTest.schedule("Kickoff", start, start + 3600 * 1000L, "voipAndPstn", null);
        MeetingServices.Meeting meeting = _standIns.meetings.meetings().get(0);
        String id = Long.toString(meeting.meetingId);

        StandIns.Answer started = new StandIns.Answer();
        MeetingService.getInstance().startMeeting(id, started);
        assertEquals(IServiceResponseListener.OK, started.get().code);
        assertEquals(id, MeetingModel.getInstance().getMeetingId());
        assertEquals(meeting.session.sessionId, MeetingModel.getInstance().getSessionInfo().getSessionId());
        assertEquals("127.0.0.1", collaborationServer().getIpAddress());
        assertEquals(Integer.valueOf(8200), collaborationServer().getPorts().get(0));
        assertTrue(MeetingModel.getInstance().getMeetingInfo().isInSession());

        StandIns.Answer again = new StandIns.Answer();
        MeetingService.getInstance().startMeeting(id, again);
        // Starting a meeting that already has a session is refused.
        assertEquals(IServiceResponseListener.MEETING_ALREADY_IN_PROGRESS, again.get().code);

        StandIns.Answer ended = new StandIns.Answer();
        MeetingService.getInstance().endMeeting(id, ended);
        assertEquals(IServiceResponseListener.OK, ended.get().code);
        assertNull(_standIns.meetings.meeting(meeting.meetingId).session);

        // The end is authorized by the session's delegation token, which ended with it.
        StandIns.Answer endedTwice = new StandIns.Answer();
        // This second end must fail, because the session it relies on has already ended.
        MeetingService.getInstance().endMeeting(id, endedTwice);
        assertEquals(IServiceResponseListener.AUTHORIZATION_FAILED, endedTwice.get().code);
    }

    @Test
    public void meetNowCreatesARunningMeetingAndBlocksAnother() throws Exception {
        StandIns.Answer created = new StandIns.Answer();
        MeetingService.getInstance().createImpromptuMeeting("Meet Now", created);
        assertEquals(IServiceResponseListener.OK, created.get().code);
        MeetingServices.Meeting meeting = _standIns.meetings.meetings().get(0);
        assertEquals("impromptu", meeting.meetingType);
        assertEquals(Long.toString(meeting.meetingId), MeetingModel.getInstance().getMeetingId());
        assertEquals(meeting.session.sessionSecret, MeetingModel.getInstance().getSessionInfo().getSessionSecret());
        assertTrue(MeetingModel.getInstance().getMeetingInfo().isImPromptu());

        StandIns.Answer second = new StandIns.Answer();
        MeetingService.getInstance().createImpromptuMeeting("Meet Now", second);
        // A second meet-now is refused while the first is still running.
        assertEquals(IServiceResponseListener.OTHER_SESSION_ALREADY_IN_PROGRESS, second.get().code);

        StandIns.Answer ended = new StandIns.Answer();
        MeetingService.getInstance().endMeeting(Long.toString(meeting.meetingId), ended);
        assertEquals(IServiceResponseListener.OK, ended.get().code);
        assertFalse(_standIns.meetings.meetings().contains(meeting));
    }

    /** Meet now from the host page joins the meeting it made. */
    @Test
    public void meetNowFromHostPageJoinsTheNewMeeting() throws Exception {
        // The host page's helper is called by its own name; it makes the meeting and starts the
        // join flow on other threads.
        com.seltaren.universal.ui.helpers.StartAndEndMeetingUtil.startImromptuMeeting();
        StandIns.await(() -> !_standIns.meetings.meetings().isEmpty());
        String id = Long.toString(_standIns.meetings.meetings().get(0).meetingId);
        // Waits until the join flow's session holds the new meeting's ID, which shows that the
        // host page joined the meeting it created.
        StandIns.await(() -> id.equals(StandIns.inject(com.seltaren.universal.helpers.join.IJoinMeetingFlowController.class).getFlowSession().getMeetingId()));
    }
}
