package com.seltaren.universal.services;

import static org.junit.Assert.assertEquals;

import com.seltaren.universal.helpers.VersionCheck;
import com.seltaren.universal.helpers.join.IJoinMeetingFlowSession;
import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.universal.util.DeviceID;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import standin.meetings.MeetingServices;

/**
 * An attendee's join by meeting ID (the REST part of the join flow) meets the version gates, which
 * stay in force; the join itself, its errors and the hallway are InSessionJobsTest's, from the start.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class JoinMeetingTest {
    @Rule
    public final StandIns.SignedIn _standIns = new StandIns.SignedIn();
    private MeetingServices.Meeting _running;

    @Before
    public void setUp() throws Exception {
        _running = StandIns.meetNow(_standIns.meetings, "Design review");
        StandIns.organizerModel().logoutOrganizer();
        ApplicationModel.getInstance().setIgnoreNewEPVersions(false);
        VersionCheck.getInstance().refreshVersionInfo();
    }

    /** As the join page hands a meeting ID (its digits) to the join flow. */
    static int join(String meetingId) throws InterruptedException {
        return join(meetingId, null, DeviceID.getDeviceID());
    }

    /** The same, with the e-mail that the join page asks for a webinar (none for a meeting). */
    static int join(String meetingId, String email, String machineId) throws InterruptedException {
        IJoinMeetingFlowSession session = StandIns.inject(IJoinMeetingFlowSession.class);
        session.invalidate();
        session.setMeetingId(meetingId);
        if (email != null) {
            session.setEmail(email);
        }
        session.setMachineId(machineId);
        session.setPhoneInfo(VersionCheck.getInstance().getPhoneSignature());
        IJoinSessionService service = StandIns.inject(IJoinSessionService.class);
        StandIns.Answer answer = new StandIns.Answer();
        service.join(session, answer);
        int status = answer.get().code;
        service.pausePolling();
        return status;
    }

    @Test
    public void versionGatesStayInForce() throws Exception {
        String id = Long.toString(_running.meetingId);
        _standIns.meetings.setStoreInfo("9.0", true, 1);
        VersionCheck.getInstance().refreshVersionInfo();
        assertEquals("forced upgrade", 38, join(id));

        _standIns.meetings.setStoreInfo("9.0", false, 1);
        VersionCheck.getInstance().refreshVersionInfo();
        assertEquals("optional upgrade", 37, join(id));

        _standIns.meetings.setStoreInfo("1.0", false, _standIns.meetings.organizer.nativeEPVersion + 1);
        VersionCheck.getInstance().refreshVersionInfo();
        assertEquals("organizer's build too old for this app", 35, join(id));
    }
}
