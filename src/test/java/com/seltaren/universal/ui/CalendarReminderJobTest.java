/*
 * Tests the calendar reminder path. FakeCalendarProvider holds the events, and a provider-changed
 * broadcast to CalendarEventReceiver makes it schedule an alarm. Delivering that alarm's saved
 * intent back to the receiver posts a notification, whose content intent opens the launcher with
 * the event's join link. The last test reads meetings through CalendarScraper instead.
 */
package com.seltaren.universal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;
import com.seltaren.universal.ui.helpers.CalendarScraper;
import com.seltaren.universal.ui.helpers.QuickJoinItem;
import com.seltaren.universal.ui.receivers.CalendarEventReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

/**
 * Job: a meeting in the device calendar raises a reminder a minute before it starts, and the
 * reminder opens the launcher with the meeting's link.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarReminderJobTest {
    private Application app;
    /**
     * Events start 30 minutes after the test object is built, so a reminder one minute before
     * start still lies in the future.
     */
    private final long start = System.currentTimeMillis() + 30 * 60 * 1000L;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Installs a fresh provider before each test, with two events at the same time; only the
        // first has a join link.
        FakeCalendarProvider.install()
                .event(1, "Design review", start, start + 3600000L, "Join: " + FakeCalendarProvider.JOIN_URL + "\nThanks")
                .event(1, "Lunch", start, start + 3600000L, "no link");
    }

    private void calendarChanged() {
        // Simulates the calendar provider's change broadcast, which makes the receiver scan the
        // events.
        new CalendarEventReceiver().onReceive(app, new Intent(Intent.ACTION_PROVIDER_CHANGED, Uri.parse("content://com.android.calendar")));
    }

    @Test
    public void reminderRaisesNotificationThatOpensLauncher() {
        calendarChanged();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Only the event with a link gets an alarm; Lunch gets none.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm is set one minute before start; for example, a start of 1,800,000 ms gives
        // 1,740,000 ms.
        assertEquals(start - 60 * 1000L, alarm.triggerAtTime);

        // the alarm fires
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // The alarm's saved intent is delivered by hand, because Robolectric does not fire
        // scheduled alarms itself.
        new CalendarEventReceiver().onReceive(app, fired);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        // The notification's PendingIntent is unwrapped to the intent it would start.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.seltaren.universal.ui.activities.LauncherActivity", open.getComponent().getClassName());
        assertEquals(FakeCalendarProvider.JOIN_URL, open.getDataString());
        // This extra marks the launch as a join from a notification.
        assertTrue(open.getBooleanExtra(CalendarEventReceiver.NOTIFICATION_JOIN_INTENT, false));
    }

    @Test
    public void noReminderWhenTurnedOffOrMeetingMoved() {
        // Reminders are on, so only the moved start time can suppress the first delivery.
        G2MSharedPreferences.setNotifyBeforeSession(true);
        calendarChanged();
        Intent fired = shadowOf(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().operation).getSavedIntent();

        // the meeting was moved after its alarm was set: the calendar no longer matches the alarm
        fired.putExtra("EXTRA_START_TIME", start + 60000L);
        // The start time in the extra no longer matches the calendar's, so nothing is posted.
        new CalendarEventReceiver().onReceive(app, fired);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());

        // reminders turned off in the settings: an alarm already set posts nothing
        fired.putExtra("EXTRA_START_TIME", start);
        // With the start time restored, the setting is now the only thing that differs.
        G2MSharedPreferences.setNotifyBeforeSession(false);
        new CalendarEventReceiver().onReceive(app, fired);
        assertEquals(0, shadowOf(nm).size());
        // Turned back on, leaving reminders as they were at the start of the test.
        G2MSharedPreferences.setNotifyBeforeSession(true);
    }

    /** The calendar offers only meeting links (not webinar links) of meetings that have not ended. */
    @Test
    public void onlyMeetingLinksOfMeetingsNotEndedAreOffered() {
        long now = System.currentTimeMillis();
        // Replaces the provider installed in setUp with one holding only these three events.
        FakeCalendarProvider.install()
                .event(1, "Ended", now - 3600000L, now - 60000L, FakeCalendarProvider.JOIN_URL)
                .event(1, "Webinar", now + 60000L, now + 3600000L, "https://global.gotowebinar.com/register/123456789")
                .event(1, "Running", now - 60000L, now + 3600000L, "Agenda\n" + FakeCalendarProvider.JOIN_URL + " see you");
        // Passes 2 hours and 24 hours in milliseconds (7,200,000 and 86,400,000).
        List<QuickJoinItem> items = CalendarScraper.getQuickJoinItems(2 * 3600000L, 24 * 3600000L);
        // Only Running is kept: Ended has already finished, and Webinar's link is not a meeting
        // link.
        assertEquals(1, items.size());
        assertEquals("Running", items.get(0).getTitle());
        assertEquals(FakeCalendarProvider.JOIN_URL, items.get(0).getJoinUrl());
    }
}
