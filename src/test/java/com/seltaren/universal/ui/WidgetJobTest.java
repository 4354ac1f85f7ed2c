/*
 * Tests the home-screen widget under Robolectric against a fake calendar provider holding a "Work"
 * and a "Home" calendar with one meeting each. placeWidget seeds the calendars, places the widget
 * and starts its service. It then confirms the configuration with only "Work" chosen and stores
 * the application and the widget-manager shadow in fields for the tests. The tests then drive the
 * placed widget: a double tap launches the join link, a single tap shows the description, a dialed
 * meeting number gets the access code appended, and a foreign broadcast must leave the calendar
 * choice alone. assertJoinOpened hands the join intent to LauncherActivity and reads the result
 * from MeetingModel.
 */
package com.seltaren.universal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.miscellaneous.G2MWidgetProvider;
import com.seltaren.universal.miscellaneous.G2MWidgetService;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.ui.activities.LauncherActivity;
import com.seltaren.universal.ui.activities.WidgetDescriptionActivity;
import com.seltaren.universal.ui.activities.WidgetPreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;

/**
 * Job: the home-screen widget lists the meetings of the chosen calendars, and a double tap on a
 * meeting opens its join link with the widget's join flag.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobTest {

    /**
     * Set by placeWidget; every test must call it before using app or widgets.
     */
    private Application app;
    private ShadowAppWidgetManager widgets;

    /** Places the widget on a calendar with a meeting in each of two calendars; chooses "Work" only. */
    private int placeWidget() {
        app = RuntimeEnvironment.getApplication();
        // Meetings start an hour from now, so they count as upcoming when the widget lists them.
        long start = System.currentTimeMillis() + 60 * 60 * 1000L;
        // Only the "Work" meeting carries a dial-in number and access code in its description,
        // which the outgoing-call test relies on.
        FakeCalendarProvider.install().calendar(1, "Work").calendar(2, "Home")
                .event(1, "Weekly sync", start, start + 3600000L,
                        FakeCalendarProvider.JOIN_URL + "\nDial +1 (555) 123-4567\nAccess Code: 123-456-789")
                .event(2, "Dentist", start, start + 3600000L, FakeCalendarProvider.JOIN_URL);

        // the widget is placed: the provider starts the widget service
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        widgets = shadowOf(manager);
        // Placing the widget runs the provider, which starts the widget service checked for below.
        int widgetId = widgets.createWidget(G2MWidgetProvider.class, R.layout.widget_layout);
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        // Skips any other started services until the widget service's own intent turns up.
        while (!G2MWidgetService.class.getName().equals(serviceIntent.getComponent().getClassName())) {
            serviceIntent = shadowOf(app).getNextStartedService();
        }
        // The service is created and started by hand with flags 0 and start ID 1, as Robolectric
        // does not run started services itself.
        Robolectric.buildService(G2MWidgetService.class, serviceIntent).create().startCommand(0, 1);

        // the configuration screen: only the "Work" calendar stays chosen
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // setup runs the configuration activity through create, start and resume with the widget
        // ID extra.
        ActivityController<WidgetPreferencesActivity> prefs = Robolectric.buildActivity(WidgetPreferencesActivity.class, configure).setup();
        // The calendar choice lives in preferences named after the widget ID, keyed by calendar
        // name; "Home" is cleared there directly before confirming.
        app.getSharedPreferences(String.valueOf(widgetId), 0).edit().putBoolean("Home", false).commit();
        ListView list = prefs.get().findViewById(android.R.id.list);
        // The button bar is taken as the list parent's second child and the confirm button as its
        // first, so a layout change here breaks the lookup.
        View buttons = ((android.view.ViewGroup) list.getParent()).getChildAt(1);
        ((Button) ((android.view.ViewGroup) buttons).getChildAt(0)).performClick();
        // Runs the main looper two seconds ahead so delayed widget updates are delivered before
        // the test reads the views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return widgetId;
    }

    @Test
    public void widgetListsCalendarMeetingAndJoinsOne() {
        int widgetId = placeWidget();
        View widget = widgets.getViewFor(widgetId);
        String row1 = ((TextView) widget.findViewById(R.id.row1)).getText().toString();
        assertTrue(row1, row1.startsWith("Weekly sync"));
        // The second row stays empty because the only other meeting is in the unchosen "Home"
        // calendar.
        assertEquals("", ((TextView) widget.findViewById(R.id.row2)).getText().toString());

        // a double tap on the meeting joins it
        widget.findViewById(R.id.row1).performClick();
        // Two clicks with no idle in between count as a double tap; the idle after lets the tap
        // logic decide.
        widget.findViewById(R.id.row1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertJoinOpened();
    }

    private void assertJoinOpened() {
        // Skips started activities until a view intent appears, the one carrying the join link.
        Intent join = shadowOf(app).getNextStartedActivity();
        while (join != null && !Intent.ACTION_VIEW.equals(join.getAction())) {
            join = shadowOf(app).getNextStartedActivity();
        }
        // the program's launcher takes the link and the widget's join flag
        assertEquals(LauncherActivity.class.getName(), join.getComponent().getClassName());
        // Running the launcher with that intent is what stores the link and the widget flag in the
        // shared MeetingModel.
        Robolectric.buildActivity(LauncherActivity.class, join).setup();
        assertEquals(FakeCalendarProvider.JOIN_URL, MeetingModel.getInstance().getJoinUrl());
        assertTrue(MeetingModel.getInstance().isWidgetJoin());
    }

    /** A single tap on a meeting shows its description instead of joining. */
    @Test
    public void singleTapShowsDescription() {
        int widgetId = placeWidget();
        widgets.getViewFor(widgetId).findViewById(R.id.row1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent shown = shadowOf(app).getNextStartedActivity();
        // Skips intents without an explicit component until the description activity's intent
        // appears.
        while (shown != null && shown.getComponent() == null) {
            shown = shadowOf(app).getNextStartedActivity();
        }
        // A single tap opens the description screen with the meeting's title and link, not the
        // join.
        assertEquals(WidgetDescriptionActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("Weekly sync", shown.getStringExtra("title"));
        assertEquals(FakeCalendarProvider.JOIN_URL, shown.getStringExtra("link"));
    }

    /** Dialing a listed meeting's number by hand: the access code is dialed after it and the meeting opens. */
    @Test
    public void outgoingCallToMeetingNumberGetsAccessCodeAndOpensMeeting() {
        placeWidget();
        // A one-element array lets the anonymous receiver hand its result back to the test.
        final String[] dialed = new String[1];
        // An ordered broadcast whose result data starts as the dialed number; the final receiver
        // reads whatever the app's receiver left there.
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5551234567"),
                null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        dialed[0] = getResultData();
                    }
                }, null, 0, "5551234567", null);
        shadowOf(Looper.getMainLooper()).idle();
        // The dialed number must come back followed by the meeting's access code from its
        // description, then "#,1#".
        assertEquals("5551234567;123-456-789#,1#", dialed[0]);
        // The meeting opens after a delay, so the looper is run five seconds ahead before checking
        // for the join.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertJoinOpened();
    }

    /** Another app broadcasting the widget's timer action with its own calendar choice changes nothing here. */
    @Test
    public void anotherAppsTimerBroadcastLeavesTheCalendarChoice() throws Exception {
        int widgetId = placeWidget();
        // The other package must be installed so createPackageContext can return a context to send
        // from.
        android.content.pm.PackageInfo other = new android.content.pm.PackageInfo();
        other.packageName = "org.example.calendarwidget";
        shadowOf(app.getPackageManager()).installPackage(other);
        java.util.HashMap<Integer, java.util.List<String>> theirs = new java.util.HashMap<Integer, java.util.List<String>>();
        // Maps this widget's ID to calendar "2", the "Home" calendar, as a rival choice.
        theirs.put(widgetId, java.util.Collections.singletonList("2"));
        app.createPackageContext("org.example.calendarwidget", 0).sendBroadcast(new Intent("com.alanco.G2Mwidget").putExtra("selected calendars", theirs));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        String row1 = ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.row1)).getText().toString();
        // "Weekly sync" still heads the list, so the "Work" choice survived the foreign broadcast.
        assertTrue(row1, row1.startsWith("Weekly sync"));
    }
}
