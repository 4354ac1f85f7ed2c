/*
 * Drives a phone-side service and a watch-side listener service, both created before each test and
 * destroyed after it, through intents passed straight to onStartCommand. Background tasks are made
 * to run inline, and each test idles the main looper so that work posted to it reaches the watch.
 * The mute test connects internet audio and then polls the watch's in-session screen through
 * awaitStatusOnWatch after each tap. The card tests first put the meeting's subject into the
 * MeetingModel singleton, then have the phone announce the start, and read notification 42 from
 * the notification manager's shadow.
 */
package com.seltaren.universal.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.wearable.activity.ConfirmationActivity;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.android.gotomeeting.wearable.services.WearListenerService;
import com.seltaren.android.gotomeeting.wearable.ui.activities.WearInSessionActivity;
import com.seltaren.gotomeeting.MeetingAudio;
import com.seltaren.universal.models.IVoiceModel;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.models.VoiceModel;
import com.seltaren.universal.networking.rest.meeting.MeetingInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.Executor;

/**
 * The phone (WearableService) and the watch (WearListenerService) linked by the wearable
 * stand-in: the watch's mute reaches the phone's audio and the phone's mute status the watch's
 * screen; the meeting's card reaches the watch and a leave from the watch is acknowledged.
 */
@RunWith(RobolectricTestRunner.class)
public class WearableCompanionTest {
    /**
     * Watch-side service; its instance receives the mute and leave intents that stand for taps on
     * the watch.
     */
    private ServiceController<WearListenerService> _watch;
    /**
     * Phone-side service; its instance receives the meeting-started intent.
     */
    private ServiceController<WearableService> _phone;

    @Before
    public void linkPhoneAndWatch() {
        // Background tasks run where they are started, so each message is delivered in turn.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // Only onCreate runs here; the tests call onStartCommand on the instances themselves
        // rather than starting them through the system.
        _watch = Robolectric.buildService(WearListenerService.class).create();
        _phone = Robolectric.buildService(WearableService.class).create();
    }

    @After
    public void unlink() {
        // Each test builds fresh controllers, so both services are destroyed here.
        _phone.destroy();
        _watch.destroy();
    }

    /** Waits, up to five seconds, until the watch's in-session screen shows the mute status. */
    private void awaitStatusOnWatch(WearInSessionActivity screen, byte expected, String text) throws InterruptedException {
        // The deadline is five seconds from now; the loop always makes at least one pass, even
        // when the state already matches.
        long end = System.currentTimeMillis() + 5000;
        do {
            // Idling runs whatever was posted to the main looper, which is where the screen's
            // state is updated; between passes the loop sleeps 10 ms.
            shadowOf(Looper.getMainLooper()).idle();
            if (screen.getMuteState() == expected) {
                break;
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        // After a timeout these assertions report the last state and text seen rather than
        // hanging.
        assertEquals("the watch's mute state", expected, screen.getMuteState());
        assertEquals(text, ((TextView) screen.findViewById(R.id.mute_status_text)).getText().toString());
    }

    private void tapMuteOnWatch() {
        // Flags 0 and start id 1; each call toggles the mute, so two calls mute and then unmute.
        _watch.get().onStartCommand(new Intent(WearListenerService.ACTION_MUTE), 0, 1);
    }

    @Test
    public void muteFromTheWatchMutesThePhonesAudioAndTheStatusReachesTheWatch() throws Exception {
        // The subject extra is the card data the in-session screen is launched with.
        Intent card = new Intent().putExtra(WearListenerService.EXTRA_MEETING_SUBJECT, "Weekly sync");
        // setup() takes the activity through create, start and resume so that its views exist.
        ActivityController<WearInSessionActivity> screen = Robolectric.buildActivity(WearInSessionActivity.class, card).setup();
        // The relay records audio commands; await blocks until the given command is seen.
        MeetingAudio.Relay engine = MeetingAudio.connectInternetAudio();
        VoiceModel voice = VoiceModel.getInstance();
        // The connection id is read only after CONNECTED, since it is part of the expected command
        // text.
        MeetingAudio.awaitVoiceState(IVoiceModel.VoiceState.CONNECTED);
        int connection = voice.getVoipConnectionId();
        // Before any tap the watch shows unmuted.
        awaitStatusOnWatch(screen.get(), WearListenerService.MuteState.UNMUTED, "Unmuted");

        tapMuteOnWatch();
        // For connection id 7, for example, the expected command is "mute 7 eSelf".
        engine.await("mute " + connection + " eSelf");
        assertEquals(IVoiceModel.MuteState.SELF_MUTED, voice.getMuteState());
        awaitStatusOnWatch(screen.get(), WearListenerService.MuteState.SELF_MUTED, "Muted");

        tapMuteOnWatch();
        engine.await("mute " + connection + " eUnmuted");
        assertEquals(IVoiceModel.MuteState.UNMUTED, voice.getMuteState());
        awaitStatusOnWatch(screen.get(), WearListenerService.MuteState.UNMUTED, "Unmuted");

        // The audio connection and the screen are closed so that neither carries into the next
        // test.
        voice.disconnect();
        screen.destroy();
    }

    @Test
    public void theMeetingsCardReachesTheWatchAndLeavingFromTheWatchIsAcknowledged() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager watchNotifications = meetingStarted("Weekly sync");
        // "android.text" is the key for the notification's text extra, so the card's text is the
        // meeting's subject.
        assertEquals("Weekly sync",
                watchNotifications.getNotification(42).extras.getString("android.text"));

        // Start id 2, separate from the phone's start id.
        _watch.get().onStartCommand(new Intent(WearListenerService.ACTION_LEAVE), 0, 2);
        // Gone on the phone's leave status, before the watch hears that its own message was sent.
        assertNull(watchNotifications.getNotification(42));
        // The success animation follows once the watch hears that its leave message was sent.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity returns the earliest start not yet consumed, which here must be
        // the confirmation screen.
        assertEquals(ConfirmationActivity.class.getName(),
                shadowOf((android.app.Application) app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aMeetingWithAnEmptySubjectStillPutsItsCardOnTheWatch() {
        // Even an empty subject still produces notification 42.
        ShadowNotificationManager watchNotifications = meetingStarted("");
        assertNotNull(watchNotifications.getNotification(42));
    }

    /** The phone tells the watch that a meeting with this subject started; the watch's notifications. */
    private ShadowNotificationManager meetingStarted(String subject) {
        MeetingInfo meeting = new MeetingInfo();
        meeting.setSubject(subject);
        // The subject goes into the MeetingModel singleton before the phone announces the start,
        // because the card's text comes from it.
        MeetingModel.getInstance().setMeetingInfo(meeting);
        Context app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager watchNotifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        // Start id 1; the card is then posted to the application's notification manager.
        _phone.get().onStartCommand(new Intent(WearableService.ACTION_MEETING_STARTED), 0, 1);
        return watchNotifications;
    }
}
