/*
 * Tests the dial-out ("call me") service's answers in a running meeting: a bad number, a call
 * limit, and a meeting whose session has ended. A rule signs the organizer in around each test,
 * setUp starts a meeting and sets the user name, and the call helper blocks until the service
 * answers.
 */
package com.seltaren.universal.services;

import static org.junit.Assert.assertEquals;

import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import standin.meetings.MeetingServices;

/**
 * In a running meeting, the app has the dial-out service call a phone ("call me"): the service's
 * refusals (a call from the attendee list is AudioJobTest's dialOutCallsANumberIntoTheMeeting).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DialoutTest {
    @Rule
    public final StandIns.SignedIn _standIns = new StandIns.SignedIn();
    private MeetingServices.Meeting _meeting;

    @Before
    public void setUp() throws Exception {
        _meeting = StandIns.meetNow(_standIns.meetings, "Standup");
        G2MSharedPreferences.setUserName("Olive");
    }

    static StandIns.Answer call(String number) throws InterruptedException {
        StandIns.Answer answer = new StandIns.Answer();
        DialoutService.getInstance().makeCall(number, answer);
        // Blocks, running the main looper, until the service's listener is called, then returns
        // the code it got.
        return answer.get();
    }

    @Test
    public void badNumberEndedMeetingAndCallLimitAreTold() throws Exception {
        // "555-0102" has only seven digits and is refused before any call is placed.
        assertEquals(IServiceResponseListener.DIALOUT_INVALID_PARAMTER, call("555-0102").code);
        // Three calls go through and the fourth is refused, so the limit here is three calls.
        for (int i = 0; i < 3; i++) {
            assertEquals(IServiceResponseListener.DIALOUT_SUCCESS, call("5550102233").code);
        }
        // the calls go out under the user's name
        assertEquals("Olive", _standIns.meetings.calls().get(_standIns.meetings.calls().size() - 1).getString("callerName"));
        assertEquals(IServiceResponseListener.DIALOUT_CALL_LIMIT_REACHED, call("5550102233").code);
        _meeting.session = null;
        assertEquals(IServiceResponseListener.DIALOUT_INVALID_MEETING, call("5550102233").code);
    }
}
