/*
 * Tests internet audio through VoiceModel and the bound VoiceService: connecting, muting and
 * unmuting show up as engine events in a Relay, headset plug broadcasts switch the active audio
 * mode, connecting after the service is stopped leaves audio disconnected, and a meeting with an
 * empty gateway port list still reaches the network event. The MeetingAudio helpers build the
 * joined meeting and bind the service. The Relay turns each engine report into a string, and its
 * await skips every event that does not match.
 */
package com.seltaren.gotomeeting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.seltaren.universal.models.AudioMode;
import com.seltaren.universal.models.AudioModeModel;
import com.seltaren.universal.models.IVoiceModel;
import com.seltaren.universal.models.VoiceModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Internet audio from VoiceModel through VoiceService and VoipSession to the voice engine (the
 * GoToMeetingJNI stand-in), and the engine's reports back through the dispatch handler.
 */
@RunWith(RobolectricTestRunner.class)
public class InternetAudioTest {
    @Test
    public void internetAudioConnectsMutesAndUnmutesThroughTheEngine() throws Exception {
        // This sets up the joined meeting, binds the service, registers the relay and calls
        // connect, so events may already be queued before the first await.
        MeetingAudio.Relay engine = MeetingAudio.connectInternetAudio();
        VoiceModel voice = VoiceModel.getInstance();
        // Expected order: the network event, then the model's CONNECTED state, then a voip event
        // carrying the connection id that the model reports.
        engine.await("network");
        MeetingAudio.awaitVoiceState(IVoiceModel.VoiceState.CONNECTED);
        int connection = voice.getVoipConnectionId();
        engine.await("voip " + connection);
        assertEquals(VoiceModel.modeVoip, voice.getConnectionState());

        voice.mute(true);
        // The mute event uses the voip connection id as its participant id, with state eSelf for a
        // self mute.
        engine.await("mute " + connection + " eSelf");
        assertEquals(IVoiceModel.MuteState.SELF_MUTED, voice.getMuteState());

        voice.mute(false);
        engine.await("mute " + connection + " eUnmuted");
        assertEquals(IVoiceModel.MuteState.UNMUTED, voice.getMuteState());

        // The state is checked right after disconnect with no wait, so the change has to happen
        // within the call.
        voice.disconnect();
        assertEquals(IVoiceModel.VoiceState.DISCONNECTED, voice.getVoiceState());
    }

    @Test
    public void aWiredHeadsetTakesTheCallsAudioAndUnpluggingItGoesToTheSpeaker() {
        MeetingAudio.startVoiceService();
        VoiceModel.getInstance().setConnectionType(IVoiceModel.ConnectionType.VOIP);
        Context app = RuntimeEnvironment.getApplication();

        // State 1 marks the headset as plugged in; idling the main looper delivers the broadcast
        // to the registered receiver before the assertion.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("name", "Headset"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioMode.WIRED_HEADSET, AudioModeModel.getInstance().getActiveAudioMode());

        // State 0 marks it unplugged, and the active mode moves to SPEAKER.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioMode.SPEAKER, AudioModeModel.getInstance().getActiveAudioMode());
    }

    @Test
    public void connectingWhileTheVoiceServiceIsNotBoundLeavesAudioDisconnected() throws Exception {
        VoiceModel voice = VoiceModel.getInstance();
        // As leaving the meeting leaves it: disconnected, the voice service unbound.
        voice.disconnect();
        // This unbinds the voice service, so the connect below has no session to go through.
        voice.stopService();
        voice.connect();
        // The half-second sleep gives any asynchronous work from connect time to change the state;
        // the state must still be DISCONNECTED afterwards.
        Thread.sleep(500);
        assertEquals(IVoiceModel.VoiceState.DISCONNECTED, voice.getVoiceState());
    }

    /** A meeting whose audio settings list no gateway ports still gets internet audio. */
    @Test
    public void internetAudioConnectsWhenTheMeetingListsNoGatewayPorts() throws Exception {
        // The empty port list replaces the two ports that givenJoinedMeeting stored; the cast is
        // what reaches setVgwPorts on that stored AudioInfo.
        MeetingAudio.givenJoinedMeeting();
        ((com.seltaren.universal.networking.rest.meeting.audio.AudioInfo) com.seltaren.universal.models.MeetingModel.getInstance().getAudioInfo())
                .setVgwPorts(java.util.Collections.<Integer>emptyList());
        MeetingAudio.Relay engine = new MeetingAudio.Relay();
        MeetingAudio.startVoiceService().registerListener(engine);
        VoiceModel.getInstance().setConnectionType(IVoiceModel.ConnectionType.VOIP);
        VoiceModel.getInstance().connect();
        // The test passes once the network event arrives within the relay's twenty-second wait.
        engine.await("network");
    }
}
