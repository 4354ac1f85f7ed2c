/*
 * Registers an attendee for a webinar through WebinarService and then joins it by webinar ID
 * through JoinMeetingTest.join, with StandIns providing the meeting services. Setup adds a webinar
 * that began ten minutes ago and ends an hour from now, starts it, and refreshes version info;
 * tearDown closes StandIns. Service results arrive in StandIns.Answer objects, whose get() yields
 * the response's code and data. After joining, the test checks MeetingModel's session, user name
 * and subject, and then the errors that the join flow session collects for later joins.
 */
package com.seltaren.universal.services;

import static org.junit.Assert.assertEquals;

import com.seltaren.universal.helpers.VersionCheck;
import com.seltaren.universal.helpers.join.IJoinMeetingFlowSession;
import com.seltaren.universal.models.MeetingModel;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import standin.meetings.MeetingServices;

/** An attendee registers for a webinar and joins it by its ID. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WebinarTest {
    private StandIns _standIns;
    private MeetingServices.Webinar _webinar;

    @Before
    public void setUp() throws Exception {
        _standIns = new StandIns();
        long now = System.currentTimeMillis();
        // 600000 ms is ten minutes and 3600000 ms is one hour, so the webinar is already in
        // progress at join time.
        _webinar = _standIns.meetings.addWebinar("Product launch", new Date(now - 600000), new Date(now + 3600000), false);
        _standIns.meetings.startWebinar(_webinar);
        VersionCheck.getInstance().refreshVersionInfo();
    }

    @After
    public void tearDown() {
        _standIns.close();
    }

    @Test
    public void registerThenJoinByWebinarIdAndTheErrorsReachTheJoinFlow() throws Exception {
        StandIns.Answer registered = new StandIns.Answer();
        WebinarService.getWebinarService().registerAttendeeForWebinar(_webinar.webinarKey, "Ada", "Lovelace",
                "ada@example.test", registered);
        assertEquals(IServiceResponseListener.OK, registered.get().code);
        StandIns.Answer twice = new StandIns.Answer();
        WebinarService.getWebinarService().registerAttendeeForWebinar(_webinar.webinarKey, "Ada", "Lovelace",
                "ada@example.test", twice);
        // A second registration with the same email does not return OK; it returns
        // EMAIL_ALREADY_REGISTERED_FOR_WEBINAR.
        assertEquals(IServiceResponseListener.EMAIL_ALREADY_REGISTERED_FOR_WEBINAR, twice.get().code);

        StandIns.Answer known = new StandIns.Answer();
        WebinarService.getWebinarService().isEmailRegisteredForWebinar(_webinar.webinarKey, "ada@example.test", known);
        // The registration check reports its result in data as a Boolean; an email that never
        // registered yields FALSE.
        assertEquals(Boolean.TRUE, known.get().data);
        StandIns.Answer unknown = new StandIns.Answer();
        WebinarService.getWebinarService().isEmailRegisteredForWebinar(_webinar.webinarKey, "bob@example.test", unknown);
        assertEquals(Boolean.FALSE, unknown.get().data);

        // JoinMeetingTest.join returns 6 for this successful first join from machine-1.
        assertEquals(6, JoinMeetingTest.join(_webinar.webinarId, "ada@example.test", "machine-1"));
        assertEquals(_webinar.session.sessionId, MeetingModel.getInstance().getSessionInfo().getSessionId());
        // The user name is the registered first and last names joined by a space.
        assertEquals("Ada Lovelace", MeetingModel.getInstance().getUserName());
        assertEquals("Product launch", MeetingModel.getInstance().getMeetingInfo().getSubject());
        // The join flow session is fetched once, and the error lists of both later joins are read
        // from it.
        IJoinMeetingFlowSession session = StandIns.inject(IJoinMeetingFlowSession.class);
        // The same email from a second machine id is reported as a duplicate attendee.
        JoinMeetingTest.join(_webinar.webinarId, "ada@example.test", "machine-2");
        assertEquals(true, session.getJoinErrors().contains(IJoinMeetingFlowSession.JoinError.WebinarDuplicateAttendee));
        // An email that never registered is reported as not registered.
        JoinMeetingTest.join(_webinar.webinarId, "bob@example.test", "machine-3");
        assertEquals(true, session.getJoinErrors().contains(IJoinMeetingFlowSession.JoinError.WebinarNotRegistered));
    }
}
