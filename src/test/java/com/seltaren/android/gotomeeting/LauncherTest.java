/*
 * Starts the launcher with no link, which builds a MAIN/LAUNCHER intent. It checks that the
 * manifest's application class is in use and that the home screen shows the meeting-ID field and
 * the join button.
 */
package com.seltaren.android.gotomeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The program starts as Android starts it and reaches the home screen with its join page. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherReachesHomeScreenWithJoinPage() {
        Activity activity = StartProgram.start(null);

        assertTrue(RuntimeEnvironment.getApplication() instanceof G2MApplication);
        assertEquals("com.seltaren.universal.ui.activities.HomeScreenActivityPhone", activity.getClass().getName());
        View meetingId = activity.findViewById(R.id.JoinMeetingId);
        // The null check comes first, so a missing field fails the assertion instead of throwing a
        // NullPointerException.
        assertTrue(meetingId != null && meetingId.isShown());
        assertTrue(activity.findViewById(R.id.JoinMeetingButton).isShown());
    }
}
