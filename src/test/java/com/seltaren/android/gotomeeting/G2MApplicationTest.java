/*
 * Calls the application's operations in sequence and, after each one, checks the static
 * application state and the class of the activity it started. The steps share state, because each
 * operation starts from the state that the previous one left.
 */
package com.seltaren.android.gotomeeting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.seltaren.android.gotomeeting.G2MApplication.EnumApplicationState;
import com.seltaren.android.gotomeeting.G2MApplication.EnumJoinMeetingState;
import com.seltaren.universal.ui.helpers.UIOperation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The application's operations move its state and bring up the screen of the new state. */
@RunWith(RobolectricTestRunner.class)
public class G2MApplicationTest {
    /**
     * Package prefix for the screens' class names, which are compared as strings.
     */
    private static final String SCREENS = "com.seltaren.universal.ui.activities.";

    @Test
    public void operationsMoveTheStateAndStartItsScreen() {
        G2MApplication app = (G2MApplication) RuntimeEnvironment.getApplication();

        // Joining changes only the state here, and no started screen is checked for it.
        app.doOperation(UIOperation.JOINING_SESSION);
        assertEquals(EnumApplicationState.Joining, G2MApplication.getApplicationState());

        app.doOperation(UIOperation.LEAVE_MEETING);
        assertEquals(EnumApplicationState.PostMeeting, G2MApplication.getApplicationState());
        assertEquals(SCREENS + "PostMeetingActivity", nextScreen(app));

        // A phone call that ended the session brings back the join page, to join again.
        app.doOperation(UIOperation.CALL_END_RECONNECT);
        assertEquals(EnumApplicationState.PreMeeting, G2MApplication.getApplicationState());
        assertEquals(EnumJoinMeetingState.ReJoin, G2MApplication.enumJoinMeetingState);
        assertEquals(SCREENS + "HomeScreenActivityPhone", nextScreen(app));

        app.doOperation(UIOperation.CALL_CONNECTED);
        assertEquals(EnumApplicationState.CallInProgress, G2MApplication.getApplicationState());
        assertEquals(SCREENS + "PhoneCallActivity", nextScreen(app));
    }

    /**
     * Each call takes the next intent off the shadow application's queue of started activities, so
     * the following call sees the next start in the queue.
     */
    private static String nextScreen(G2MApplication app) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent.getComponent().getClassName();
    }
}
