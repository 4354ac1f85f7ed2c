package com.seltaren.universal.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.activity.ConfirmationActivity;

import com.seltaren.android.gotomeeting.wearable.services.WearListenerService;
import com.seltaren.gotomeeting.MeetingAudio;
import com.seltaren.universal.helpers.IVoiceSession;
import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The phone (WearableService) and the watch (WearListenerService) linked by the wearable
 * stand-in: the watch's mute reaches the phone's audio, and the phone's mute status reaches the
 * watch.
 */
@RunWith(RobolectricTestRunner.class)
public class WearableCompanionTest {
    private final List<Byte> _watchMuteStates = new ArrayList<Byte>();
    private ServiceController<WearListenerService> _watch;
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
        Context app = RuntimeEnvironment.getApplication();
        // What the watch's in-session screen hears.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                _watchMuteStates.add(intent.getByteExtra(WearListenerService.EXTRA_MUTE_STATE, (byte) -1));
            }
        }, new IntentFilter(WearListenerService.ACTION_MUTE_UPDATED));
        _watch = Robolectric.buildService(WearListenerService.class).create();
        _phone = Robolectric.buildService(WearableService.class).create();
    }

    @After
    public void unlink() {
        _phone.destroy();
        _watch.destroy();
    }

    /** Waits, up to five seconds, until the last mute status that the watch heard is the given one. */
    private void awaitStatusOnWatch(byte expected) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        Byte last = null;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            last = _watchMuteStates.isEmpty() ? null : _watchMuteStates.get(_watchMuteStates.size() - 1);
            if (last != null && last == expected) {
                return;
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        assertEquals(Byte.valueOf(expected), last);
    }

    private void tapMuteOnWatch() {
        _watch.get().onStartCommand(new Intent(WearListenerService.ACTION_MUTE), 0, 1);
    }

    @Test
    public void muteFromTheWatchMutesThePhonesAudioAndTheStatusReachesTheWatch() throws Exception {
        MeetingAudio.givenJoinedMeeting();
        G2MSharedPreferences.setMuteOnJoin(false);
        IVoiceSession session = MeetingAudio.startVoiceService();
        MeetingAudio.Relay engine = new MeetingAudio.Relay();
        session.registerListener(engine);
        VoiceModel voice = VoiceModel.getInstance();
        voice.setConnectionType(IVoiceModel.ConnectionType.VOIP);
        voice.connect();
        MeetingAudio.awaitVoiceState(IVoiceModel.VoiceState.CONNECTED);
        int connection = voice.getVoipConnectionId();
        awaitStatusOnWatch(WearListenerService.MuteState.UNMUTED);

        tapMuteOnWatch();
        engine.await("mute " + connection + " eSelf");
        assertEquals(IVoiceModel.MuteState.SELF_MUTED, voice.getMuteState());
        awaitStatusOnWatch(WearListenerService.MuteState.SELF_MUTED);

        tapMuteOnWatch();
        engine.await("mute " + connection + " eUnmuted");
        assertEquals(IVoiceModel.MuteState.UNMUTED, voice.getMuteState());
        awaitStatusOnWatch(WearListenerService.MuteState.UNMUTED);

        voice.disconnect();
    }

    @Test
    public void theMeetingsCardReachesTheWatchAndLeavingFromTheWatchIsAcknowledged() {
        MeetingInfo meeting = new MeetingInfo();
        meeting.setSubject("Weekly sync");
        MeetingModel.getInstance().setMeetingInfo(meeting);
        Context app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager watchNotifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        _phone.get().onStartCommand(new Intent(WearableService.ACTION_MEETING_STARTED), 0, 1);
        assertEquals("Weekly sync",
                watchNotifications.getNotification(42).extras.getString("android.text"));

        _watch.get().onStartCommand(new Intent(WearListenerService.ACTION_LEAVE), 0, 2);
        // Gone on the phone's leave status, before the watch hears that its own message was sent.
        assertNull(watchNotifications.getNotification(42));
        assertEquals(ConfirmationActivity.class.getName(),
                shadowOf((android.app.Application) app).getNextStartedActivity().getComponent().getClassName());
    }
}
