package com.seltaren.gotomeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.IBinder;
import android.os.Looper;

import com.seltaren.universal.helpers.IVoiceSession;
import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;
import com.seltaren.universal.miscellaneous.VoiceService;
import com.seltaren.universal.models.AudioModel;
import com.seltaren.universal.models.IVoiceModel;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.models.Participant;
import com.seltaren.universal.models.VoiceModel;
import com.seltaren.universal.networking.rest.meeting.audio.AudioInfo;
import com.seltaren.universal.networking.rest.meeting.audio.Codec;
import com.seltaren.universal.networking.rest.meeting.audio.PhoneNumber;
import com.seltaren.universal.networking.rest.meeting.audio.VGW;
import com.seltaren.universal.networking.rest.session.SessionInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: a joined meeting's audio settings, the voice service bound as the program binds
 * it, and a record of what the voice session relays from the engine.
 */
public final class MeetingAudio {
    private MeetingAudio() {
    }

    /** The audio and session settings that a join gives MeetingModel and AudioModel, for internet audio. */
    public static void givenJoinedMeeting() {
        AudioInfo audio = new AudioInfo();
        audio.setSupportedModes("VoIP,PSTN");
        audio.setInitialMode("VoIP");
        audio.setVgwPorts(Arrays.asList(5060, 443));
        VGW vgw = new VGW();
        vgw.setIp("127.0.0.1");
        vgw.setName("local");
        audio.setVgws(Collections.singletonList(vgw));
        Codec speex = new Codec();
        speex.setPayloadType(107);
        speex.setFrameLength(20);
        speex.setName("SPEEX-WB");
        speex.setBitrate(24000);
        speex.setChannels(1);
        speex.setSamplingRate(16000);
        audio.setCodecs(Collections.singletonList(speex));
        PhoneNumber number = new PhoneNumber();
        number.setNumber("+1 555 0100");
        audio.setPhoneNumbers(Collections.singletonList(number));
        audio.setSpeakerAuthToken("c3BlYWtlcg==");
        audio.setAccessCode("123456789");
        audio.setAudioPin(42);
        audio.setSessionCorrelationKey("correlation");
        audio.setVCBIP("127.0.0.1");
        audio.setVCBPort(5061);
        audio.setAsUpdates(true);
        audio.setRtUpdates(true);
        audio.setDtx(false);
        audio.setDisableUdp(false);
        MeetingModel.getInstance().setAudioInfo(audio);

        SessionInfo session = new SessionInfo();
        session.setUserId("1001");
        session.setAttendeeRoleToken("YXR0ZW5kZWU=");
        MeetingModel.getInstance().setSessionInfo(session);
        // As the join flow does once the session is there.
        AudioModel.getInstance().init();
    }

    /** Binds VoiceService through VoiceModel.startService, as the controller does; returns its session. */
    public static IVoiceSession startVoiceService() {
        Application app = RuntimeEnvironment.getApplication();
        // As installing grants it: the service asks for the Bluetooth headset and A2DP profiles.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        VoiceService service = Robolectric.buildService(VoiceService.class).create().get();
        IBinder binder = service.onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VoiceService.class), binder);
        assertTrue(VoiceModel.getInstance().startService());
        shadowOf(Looper.getMainLooper()).idle();
        return (IVoiceSession) binder;
    }

    /**
     * In a joined meeting, with mute on join off, starts the voice service and connects internet audio through
     * VoiceModel, as the audio panel does; returns the relay of what the engine reports.
     */
    public static Relay connectInternetAudio() {
        givenJoinedMeeting();
        G2MSharedPreferences.setMuteOnJoin(false);
        Relay engine = new Relay();
        startVoiceService().registerListener(engine);
        VoiceModel voice = VoiceModel.getInstance();
        voice.setConnectionType(IVoiceModel.ConnectionType.VOIP);
        voice.connect();
        return engine;
    }

    /** Waits, up to twenty seconds (as the job tests wait), until the voice model reaches the state. */
    public static void awaitVoiceState(VoiceModel.VoiceState state) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (VoiceModel.getInstance().getVoiceState() != state && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(state, VoiceModel.getInstance().getVoiceState());
    }

    /** What the voice session relays from the engine, one line an event. */
    public static class Relay implements IVoiceSession.IVoiceSessionListener {
        private final BlockingQueue<String> _events = new LinkedBlockingQueue<String>();

        /** Waits, up to twenty seconds, for the event, skipping the others. */
        public void await(String expected) throws InterruptedException {
            long end = System.currentTimeMillis() + 20000;
            String event;
            do {
                event = _events.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                assertNotNull("no " + expected, event);
            } while (!event.equals(expected));
        }

        /** Fails if an event is waiting. */
        public void assertQuiet() {
            assertEquals(null, _events.poll());
        }

        @Override
        public void onVoipConnected(int connectionId) {
            _events.add("voip " + connectionId);
        }

        @Override
        public void onPstnConnected(int connectionId) {
            _events.add("pstn " + connectionId);
        }

        @Override
        public void onPstnDisconnected() {
            _events.add("pstn gone");
        }

        @Override
        public void onNetworkConnected() {
            _events.add("network");
        }

        @Override
        public void onNetworkDisconnected() {
            _events.add("network gone");
        }

        @Override
        public void handleActiveSpeaker(int speakerIndex, int volumeLevel) {
        }

        @Override
        public void handleMuteEvent(int participantId, Participant.MuteState state) {
            _events.add("mute " + participantId + " " + state);
        }
    }
}
