package com.seltaren.universal.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * The meeting service's answers to the schedule and my meetings pages that their job tests
 * (ScheduleMeetingJobTest, MyMeetingsJobTest) do not reach: the fields it refuses, a meeting gone.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MyMeetingsTest {
    private static final long HOUR = 3600 * 1000L;
    @Rule
    public final StandIns.SignedIn _standIns = new StandIns.SignedIn();

    /** As the schedule page formats its times. */
    static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", Locale.US).format(new Date(millis));
    }

    static StandIns.Answer schedule(String subject, long start, long end, String audio, String privateMessage)
            throws InterruptedException {
        StandIns.Answer answer = new StandIns.Answer();
        MeetingService.getInstance().scheduleMeeting(subject, time(start), time(end), audio, privateMessage,
                Arrays.asList("US", "GB"), null, answer);
        return answer.get();
    }

    /** A meeting deleted on the web since the list came can't be deleted: the page is told that it does not exist. */
    @Test
    public void deletingAMeetingThatIsGoneIsToldSo() throws Exception {
        long start = System.currentTimeMillis() + 48 * HOUR;
        schedule("Draft", start, start + HOUR, "voipAndPstn", null);
        String id = Long.toString(_standIns.meetings.meetings().get(0).meetingId);
        StandIns.Answer deleted = new StandIns.Answer();
        MeetingService.getInstance().deleteMeeting(id, deleted);
        assertEquals(IServiceResponseListener.OK, deleted.get().code);

        StandIns.Answer again = new StandIns.Answer();
        MeetingService.getInstance().deleteMeeting(id, again);
        assertEquals(IServiceResponseListener.MEETING_DOES_NOT_EXIST, again.get().code);
    }

    @Test
    public void rejectedFieldsAreNamedBackToTheSchedulePage() throws Exception {
        long start = System.currentTimeMillis() + 24 * HOUR;
        assertEquals(IServiceResponseListener.BAD_REQUEST_TIME, schedule("Backwards", start, start - HOUR, "voip", null).code);
        assertEquals(IServiceResponseListener.BAD_REQUEST_CUSTOM_INFO, schedule("Private", start, start + HOUR, "private", "").code);
        char[] longSubject = new char[200];
        Arrays.fill(longSubject, 'x');
        assertEquals(IServiceResponseListener.BAD_REQUEST_SUBJECT,
                schedule(new String(longSubject), start, start + HOUR, "voip", null).code);
        assertTrue(_standIns.meetings.meetings().isEmpty());
    }
}
