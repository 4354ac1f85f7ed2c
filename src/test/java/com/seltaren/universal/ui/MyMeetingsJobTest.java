package com.seltaren.universal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.services.StandIns;
import com.seltaren.universal.ui.activities.HomeScreenActivityPhone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * Job: the organizer signs in on the sign-in page (stand-in sign-in service) and the host page
 * lists the meetings that the meeting service (stand-in) holds for the organizer.
 */
@RunWith(RobolectricTestRunner.class)
// the JDK's TLS reaches the sign-in stand-in; Robolectric's Conscrypt provider lacks its curves
@org.robolectric.annotation.ConscryptMode(org.robolectric.annotation.ConscryptMode.Mode.OFF)
public class MyMeetingsJobTest {
    @Rule
    public final Screens.StandIns standIns = new Screens.StandIns();

    @Test
    public void myMeetingsAfterSigningIn() throws Exception {
        final HomeScreenActivityPhone home = signedInWithOneMeeting();
        ListView list = home.findViewById(R.id.myMeetingsList);
        com.seltaren.universal.ui.helpers.MyMeetingsItem item = (com.seltaren.universal.ui.helpers.MyMeetingsItem) list.getAdapter().getItem(0);
        assertEquals("Design review", item.getMeetingInfo().getSubject());

        // signed out from the settings
        home.onMenuItemClick(new org.robolectric.fakes.RoboMenuItem(R.id.action_settings));
        final com.seltaren.universal.ui.activities.ApplicationSettingsActivity settings = Screens.next();
        assertTrue(settings.findViewById(R.id.logout).isShown());
        settings.findViewById(R.id.logout).performClick();
        Screens.idle();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.await(() -> settings.isFinishing());
        assertFalse(com.seltaren.universal.helpers.preferences.G2MSharedPreferences.getAuthPersistentState() != null);
    }

    /** Refresh is tapped while the meeting service is down: the account status fails and the progress bar goes. */
    @Test
    public void refreshEndsWhenTheAccountStatusFails() throws Exception {
        final HomeScreenActivityPhone home = signedInWithOneMeeting();
        final android.view.View progress = home.findViewById(R.id.myMeetingsRefreshProgressBar);
        // the requests that the sign-in set off have all been answered
        final java.util.concurrent.ThreadPoolExecutor requests = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        StandIns.await(() -> {
            Screens.idle();
            return requests.getActiveCount() == 0 && requests.getQueue().isEmpty() && progress.getVisibility() == android.view.View.GONE;
        });

        standIns.meetings.stop();
        final android.view.View refresh = home.findViewById(R.id.refreshMeetings);
        assertTrue(refresh.isShown() && refresh.isEnabled());
        refresh.performClick();
        assertEquals(android.view.View.VISIBLE, progress.getVisibility());
        StandIns.await(() -> progress.getVisibility() == android.view.View.GONE);
    }

    /** The organizer, with a meeting scheduled on the web, signs in and the host page lists it. */
    private HomeScreenActivityPhone signedInWithOneMeeting() throws Exception {
        Screens.scheduleOnTheWeb(standIns.meetings, "Design review", System.currentTimeMillis() + 24 * 3600000L, null);
        final HomeScreenActivityPhone home = (HomeScreenActivityPhone) Screens.start();
        // the user signs in on the sign-in page
        standIns.signIn(home);
        StandIns.await(() -> {
            ListView l = home.findViewById(R.id.myMeetingsList);
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() == 1;
        });
        return home;
    }
}
