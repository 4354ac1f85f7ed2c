package com.seltaren.universal.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltaren.universal.models.IOrganizerModel;
import com.seltaren.universal.networking.rest.IMeetingInfo;
import com.seltaren.universal.ui.helpers.MyMeetingsItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import standin.meetings.MeetingServices;

/** The organizer's meetings: listed, scheduled, edited and deleted (my meetings and schedule pages). */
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

    static List<MyMeetingsItem> myMeetings() throws InterruptedException {
        IOrganizerModel organizer = StandIns.organizerModel();
        final AtomicInteger updated = new AtomicInteger();
        IOrganizerModel.IMyMeetingsListener listener = new IOrganizerModel.IMyMeetingsListener() {
            @Override
            public void onMyMeetingsUpdated() {
                updated.incrementAndGet();
            }

            @Override
            public void onMyMeetingsUpdateFailed() {
                updated.addAndGet(100);
            }
        };
        organizer.registerListener(listener);
        organizer.refreshMyMeetingsList();
        StandIns.await(() -> updated.get() > 0);
        organizer.unregisterListener(listener);
        assertEquals(1, updated.get());
        return new ArrayList<MyMeetingsItem>(organizer.getListOfMeetings());
    }

    @Test
    public void myMeetingsListsWhatWasScheduled() throws Exception {
        long start = System.currentTimeMillis() + 24 * HOUR;
        assertEquals(IServiceResponseListener.OK, schedule("Budget review", start, start + HOUR, "voipAndPstn", null).code);
        assertEquals(IServiceResponseListener.OK, schedule("Team sync", start + 2 * HOUR, start + 3 * HOUR, "voip", null).code);

        List<MyMeetingsItem> meetings = myMeetings();
        assertEquals(2, meetings.size());
        IMeetingInfo first = meetings.get(0).getMeetingInfo();
        assertEquals("Budget review", first.getSubject());
        assertEquals(start / 60000, first.getStartTime().getTime() / 60000);
        assertEquals("Team sync", meetings.get(1).getMeetingInfo().getSubject());
        assertEquals("Olive Organizer", first.getOrganizerName());
    }

    @Test
    public void scheduleEditAndDelete() throws Exception {
        long start = System.currentTimeMillis() + 48 * HOUR;
        schedule("Draft", start, start + HOUR, "voipAndPstn", null);
        MeetingServices.Meeting held = _standIns.meetings.meetings().get(0);
        String id = Long.toString(held.meetingId);

        StandIns.Answer edit = new StandIns.Answer();
        MeetingService.getInstance().updateMeeting(id, "Final", time(start + HOUR), time(start + 2 * HOUR),
                "private", "Call 555 0100, code 42", null, null, edit);
        assertEquals(IServiceResponseListener.OK, edit.get().code);
        IMeetingInfo edited = myMeetings().get(0).getMeetingInfo();
        assertEquals("Final", edited.getSubject());
        assertEquals((start + HOUR) / 60000, edited.getStartTime().getTime() / 60000);

        StandIns.Answer deleted = new StandIns.Answer();
        MeetingService.getInstance().deleteMeeting(id, deleted);
        assertEquals(IServiceResponseListener.OK, deleted.get().code);
        assertTrue(myMeetings().isEmpty());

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
