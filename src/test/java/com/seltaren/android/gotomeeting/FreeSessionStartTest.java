/*
 * Each test starts the program from a free-session link for a fresh room, in the way Android hands
 * the link to the launcher, and then checks the screen that results. The first test creates a
 * second participant with G2MFree in the same room. It waits for that participant's video stream
 * view to appear and, after the participant leaves, to disappear, then leaves the session with the
 * back key and the dialog's positive button. The second test marks the room locked in the Firebase
 * database before starting and expects the locked-room screen.
 */
package com.seltaren.android.gotomeeting;

import static com.pelvaro.gotomeeting.free.G2MFreeSessionTest.await;
import static com.pelvaro.gotomeeting.free.G2MFreeSessionTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.firebase.client.Firebase;
import com.pelvaro.gotomeeting.free.G2MFree;
import com.pelvaro.gotomeeting.free.controllers.IG2MFreeSession;
import com.pelvaro.gotomeeting.free.ui.VideoStream;
import com.seltaren.universal.models.IVoiceModel;
import com.seltaren.universal.models.VoiceModel;
import com.seltaren.universal.ui.activities.G2MFreeInSessionActivity;
import com.seltaren.universal.ui.activities.G2MFreeLockedRoomActivity;
import com.seltaren.universal.ui.activities.HomeScreenActivityPhone;
import com.seltaren.universal.ui.views.G2MFreeVideoStreamView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

/**
 * A free-session link given to the launcher, as Android hands it over, runs the free session
 * through the program's own screens.
 */
@RunWith(StartProgram.Host.class)
@Config(qualifiers = "w360dp-h640dp")
public class FreeSessionStartTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own random room, and
     * the locked flag set by one test never reaches the other.
     */
    private final String _room = UUID.randomUUID().toString();

    /**
     * The controller that the started program binds listens to the process-wide voice model; it
     * goes with the program, so that the next test's voice state reaches no controller of this one.
     */
    @After
    public void endProgram() {
        // The cast holds only if the controller implements the voice listener interface; otherwise
        // the cleanup throws ClassCastException.
        VoiceModel.getInstance().unregisterListener((IVoiceModel.IVoiceModelListener) G2MApplication.getG2MController());
    }

    /**
     * Only direct children of the in-session container are counted, so a stream view nested deeper
     * would not register.
     */
    private static int streamViews(Activity activity) {
        ViewGroup layout = (ViewGroup) activity.findViewById(R.id.free_insession_glsurfaceview);
        int count = 0;
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof G2MFreeVideoStreamView) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void linkOpensSessionWhereAnotherParticipantShowsAndLeaving() throws InterruptedException {
        // The returned activity is the one on top once no new activity has started for the settle
        // period.
        final Activity activity = StartProgram.start("col-g2m-free-1://join?sessionId=" + _room);
        assertEquals(G2MFreeInSessionActivity.class, activity.getClass());
        // Before anyone else joins, the in-session screen shows no stream view.
        assertEquals(0, streamViews(activity));

        IG2MFreeSession other = G2MFree.createSession(_room);
        // The callbacks are empty because the test judges the join by its effect on this screen,
        // not by the callback.
        other.join(new IG2MFreeSession.JoinListener() {
            @Override public void onJoinSuccessful() { }
            @Override public void onJoinFailed(IG2MFreeSession.ErrorCode errorCode) { }
        });
        await(() -> streamViews(activity) == 1);
        other.leave();
        await(() -> streamViews(activity) == 0);

        // The back key on the in-session screen raises a confirmation dialog, and idle runs the
        // posted main-looper work so the dialog exists before it is fetched.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The session is left: the leaving notice is gone and the program is out of the free session.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Leaving returns the application to its pre-meeting state and starts the home screen.
        assertEquals(G2MApplication.EnumApplicationState.PreMeeting, G2MApplication.getApplicationState());
        assertEquals(HomeScreenActivityPhone.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void linkToLockedRoomOpensLockedRoomScreen() {
        // The lock is written under the room's own node before the link is opened, so the launcher
        // already finds the room locked.
        new Firebase("https://g2m-free.firebaseio.com").child("sessions").child(_room).child("locked").setValue(true);
        Activity activity = StartProgram.start("col-g2m-free-1://join?sessionId=" + _room);
        assertEquals(G2MFreeLockedRoomActivity.class, activity.getClass());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.free_room_locked_meeting_url).getVisibility());
    }
}
