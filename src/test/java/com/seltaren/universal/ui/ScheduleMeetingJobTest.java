package com.seltaren.universal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.models.IOrganizerModel;
import com.seltaren.universal.networking.rest.meeting.audio.PhoneNumber;
import com.seltaren.universal.services.StandIns;
import com.seltaren.universal.ui.activities.HomeScreenActivityPhone;
import com.seltaren.universal.ui.helpers.MyMeetingsItem;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import standin.meetings.MeetingServices;

/**
 * Jobs: the signed-in organizer schedules a meeting on the host page's schedule page, edits one and
 * deletes one from My Meetings, on the meetings stand-in.
 */
@RunWith(RobolectricTestRunner.class)
// the JDK's TLS reaches the sign-in stand-in; Robolectric's Conscrypt provider lacks its curves
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ScheduleMeetingJobTest {
    private static final long HOUR = 3600000L;
    @Rule
    public final Screens.StandIns standIns = new Screens.StandIns();

    /** From the start, signed in, with My Meetings listing the given number of meetings. */
    private HomeScreenActivityPhone signedIn(int listed) throws Exception {
        HomeScreenActivityPhone home = (HomeScreenActivityPhone) Screens.start();
        standIns.signIn(home);
        awaitListed(home, listed);
        // the organizer's settings, that the schedule page offers, are in
        StandIns.await(() -> roboguice.RoboGuice.getInjector(home).getInstance(IOrganizerModel.class).getOrganizerSettingsInfo() != null);
        return home;
    }

    private static ListView myMeetings(HomeScreenActivityPhone home) {
        return home.findViewById(R.id.myMeetingsList);
    }

    /** Waits until My Meetings lists the given number of meetings (none: the list gives way to its empty text). */
    private static void awaitListed(HomeScreenActivityPhone home, int count) throws InterruptedException {
        StandIns.await(() -> myMeetings(home) != null && myMeetings(home).getAdapter().getCount() == count
                && (count == 0 ? home.findViewById(android.R.id.empty) : myMeetings(home)).isShown());
    }

    /**
     * The schedule page's date picker takes its time of day from the device's clock, read by the
     * framework (here the host's paused clock, at 1970 and standing still), and its lowest date
     * from the app's (the JVM's) clock: it throws when the first is earlier in the day. On a
     * device both are one clock, read a moment apart; here the host's clock is put halfway between
     * the app's now and the end of its day, so that neither how long the page takes to open nor
     * the frames that the host's clock steps on the way (15 ms each) carry it past midnight.
     */
    private static void deviceClockToday() {
        java.util.Calendar end = java.util.Calendar.getInstance();
        end.set(java.util.Calendar.HOUR_OF_DAY, 23);
        end.set(java.util.Calendar.MINUTE, 59);
        end.set(java.util.Calendar.SECOND, 59);
        SystemClock.setCurrentTimeMillis((System.currentTimeMillis() + end.getTimeInMillis()) / 2);
    }

    /** Taps a time of the schedule page and sets the hour in the time picker that it opens. */
    private static void pickTime(HomeScreenActivityPhone home, int field, int hour) {
        home.findViewById(field).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
    }

    /** Taps the list's first meeting and picks an item of the menu that it opens. */
    private static void pick(HomeScreenActivityPhone home, int item) {
        ListView list = myMeetings(home);
        View row = list.getChildAt(0);
        list.performItemClick(row, 0, list.getItemIdAtPosition(0));
        Screens.idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId() == item) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
            }
        }
        Screens.idle();
    }

    @Test
    public void meetingScheduled() throws Exception {
        final HomeScreenActivityPhone home = signedIn(0);
        deviceClockToday();
        home.findViewById(R.id.schedule_btn).performClick();
        Screens.idle();
        ((EditText) home.findViewById(R.id.ScheduleMeetingSubject)).setText("Budget review");
        // dial-in numbers: the United Kingdom's added to the default
        home.findViewById(R.id.ScheduleMeetingPSTNChooseCountriesClickableTextView).performClick();
        Screens.idle();
        AlertDialog countries = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = StandIns.find(countries.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            PhoneNumber number = (PhoneNumber) list.getAdapter().getItem(i);
            if (number.getCountryCode().equals("GB") && !number.isTollFree()) {
                list.getAdapter().getView(i, null, list).performClick();
            }
        }
        countries.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        // three days on, from 23:00 to 01:00 (past midnight)
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.add(java.util.Calendar.DAY_OF_MONTH, 3);
        home.findViewById(R.id.ScheduleMeetingDateDropdown).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pickTime(home, R.id.ScheduleMeetingStartTimeDropdown, 23);
        pickTime(home, R.id.ScheduleMeetingEndTimeDropdown, 1);
        home.findViewById(R.id.ScheduleMeetingScheduleButton).performClick();

        // held by the meeting service, listed on My Meetings, and the invitation offered
        awaitListed(home, 1);
        MeetingServices.Meeting held = standIns.meetings.meetings().get(0);
        assertEquals("Budget review", held.subject);
        assertEquals("voipAndPstn", held.audio.getString("audioType"));
        assertEquals("[\"GB\",\"US\"]", held.audio.getJSONArray("tollCountries").toString());
        day.set(java.util.Calendar.HOUR_OF_DAY, 23);
        day.set(java.util.Calendar.MINUTE, 0);
        day.set(java.util.Calendar.SECOND, 0);
        day.set(java.util.Calendar.MILLISECOND, 0);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.US);
        assertEquals(day.getTime(), iso.parse(held.start));
        assertEquals(day.getTimeInMillis() + 2 * HOUR, iso.parse(held.end).getTime());
        Screens.mailedInvitation("Budget review");
    }

    /** The screen turns while the dial-in countries dialog is up: the dialog comes back with its list. */
    @Test
    public void countriesDialogOutlivesTheScreenTurning() throws Exception {
        final HomeScreenActivityPhone home = signedIn(0);
        deviceClockToday();
        home.findViewById(R.id.schedule_btn).performClick();
        Screens.idle();
        home.findViewById(R.id.ScheduleMeetingPSTNChooseCountriesClickableTextView).performClick();
        Screens.idle();
        android.support.v4.app.DialogFragment shown = (android.support.v4.app.DialogFragment) home
                .getSupportFragmentManager().findFragmentByTag("EditPhoneNumbersDialogFragment");
        home.recreate();
        Screens.idle();
        AlertDialog countries = (AlertDialog) shown.getDialog();
        assertTrue(shown.isAdded() && countries.isShowing());
        ListView list = StandIns.find(countries.getWindow().getDecorView(), ListView.class);
        assertTrue(list.getAdapter().getCount() > 0);
    }

    @Test
    public void meetingEdited() throws Exception {
        long start = System.currentTimeMillis() + 48 * HOUR;
        Screens.scheduleOnTheWeb(standIns.meetings, "Design review", start, null);
        final HomeScreenActivityPhone home = signedIn(1);
        deviceClockToday();
        pick(home, R.id.MyMeetingsMenuEditMeeting);
        StandIns.await(() -> ((EditText) home.findViewById(R.id.ScheduleMeetingSubject)).getText().toString().equals("Design review"));
        ((EditText) home.findViewById(R.id.ScheduleMeetingSubject)).setText("Design review, final");
        home.findViewById(R.id.ScheduleMeetingScheduleButton).performClick();

        StandIns.await(() -> "Design review, final".equals(standIns.meetings.meetings().get(0).subject));
        awaitListed(home, 1);
        StandIns.await(() -> ((MyMeetingsItem) myMeetings(home).getAdapter().getItem(0)).getMeetingInfo().getSubject()
                .equals("Design review, final"));
        MeetingServices.Meeting held = standIns.meetings.meetings().get(0);
        // the page marked the meeting's dial-in countries, and kept them
        assertEquals("[\"US\"]", held.audio.getJSONArray("tollCountries").toString());
        assertEquals(start / 60000, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.US).parse(held.start).getTime() / 60000);
    }

    @Test
    public void meetingDeleted() throws Exception {
        Screens.scheduleOnTheWeb(standIns.meetings, "Design review", System.currentTimeMillis() + 24 * HOUR, null);
        final HomeScreenActivityPhone home = signedIn(1);
        pick(home, R.id.MyMeetingsMenuDeleteMeeting);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        awaitListed(home, 0);
        assertTrue(standIns.meetings.meetings().isEmpty());
    }

    /**
     * Schedule is tapped while the account status that My Meetings asked for comes in: the reply
     * tells the model's sign-in listeners, the host page's selector among them, under their
     * listeners' lock, while the tap changes the host page, whose My Meetings leaves those
     * listeners. Neither waits on the other.
     */
    @Test
    public void scheduleTappedWhileTheAccountStatusComesIn() throws Exception {
        final IOrganizerModel organizer = roboguice.RoboGuice.getInjector(RuntimeEnvironment.getApplication())
                .getInstance(IOrganizerModel.class);
        final Thread main = Thread.currentThread();
        final java.util.concurrent.CountDownLatch replying = new java.util.concurrent.CountDownLatch(1);
        final java.util.concurrent.atomic.AtomicBoolean selectorWaited = new java.util.concurrent.atomic.AtomicBoolean();
        final java.util.concurrent.atomic.AtomicBoolean tapWaited = new java.util.concurrent.atomic.AtomicBoolean();
        final IOrganizerModel.IAuthenticationListener[] selector = new IOrganizerModel.IAuthenticationListener[1];
        final Thread reply = new Thread(() -> {
            try {
                organizer.notifyOrganizerLoginSuccessfull();
            } catch (IllegalStateException e) {
                // the test's listener stopped the reply
            }
        });
        // told before the selector, which the home screen registers when it opens
        IOrganizerModel.IAuthenticationListener first = new IOrganizerModel.IAuthenticationListener() {
            @Override
            public void onOrganizerLoggedIn() {
                if (Thread.currentThread() != reply) {
                    return;
                }
                replying.countDown();
                java.lang.management.ThreadMXBean threads = java.lang.management.ManagementFactory.getThreadMXBean();
                for (int i = 0; i < 1000 && threads.getThreadInfo(main.getId()).getLockOwnerId() != Thread.currentThread().getId(); i++) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
                tapWaited.set(threads.getThreadInfo(main.getId()).getLockOwnerId() == Thread.currentThread().getId());
                // the tap waits for this lock: the selector is told now, as the reply goes on to
                Thread told = new Thread(selector[0]::onOrganizerLoggedIn);
                told.start();
                try {
                    told.join(5000);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                selectorWaited.set(told.isAlive());
                if (told.isAlive()) {
                    throw new IllegalStateException("the selector waits on the tap");
                }
            }

            @Override
            public void onOrganizerLoggedOut() {
            }
        };
        organizer.registerListener(first);
        final HomeScreenActivityPhone home = signedIn(0);
        selector[0] = (IOrganizerModel.IAuthenticationListener) roboguice.RoboGuice.getInjector(home)
                .getInstance(com.seltaren.universal.ui.helpers.IHostScreenSelector.class);
        reply.start();
        assertTrue(replying.await(10, java.util.concurrent.TimeUnit.SECONDS));
        deviceClockToday();
        home.findViewById(R.id.schedule_btn).performClick();
        reply.join();
        Screens.idle();
        organizer.unregisterListener(first);
        assertTrue("the tap waited for the reply's lock", tapWaited.get());
        assertFalse(selectorWaited.get());
    }
}
