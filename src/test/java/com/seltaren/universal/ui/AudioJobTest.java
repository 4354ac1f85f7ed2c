/*
 * Drives the in-session audio features on a phone-sized screen. Each test starts the program,
 * joins a meeting, and then acts through views, the telephony shadow or the connectivity shadow.
 * It polls with runUntil until the voice model or the screen reaches the expected state. The tests
 * share the inherited session fixtures (voice and meeting services, launched intents, meeting IDs)
 * and read the VoiceModel and AudioModel singletons in their assertions. The VoIP preference is
 * set before joinIntoSession, because it decides whether the session opens with internet audio or
 * with the dial-in dialer.
 */
package com.seltaren.universal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.gotomeeting.MeetingAudio;
import com.seltaren.universal.helpers.IVoiceSession;
import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;
import com.seltaren.universal.helpers.preferences.LabsSharedPreferences;
import com.seltaren.universal.models.AudioModel;
import com.seltaren.universal.models.IVoiceModel;
import com.seltaren.universal.models.VoiceModel;
import com.seltaren.universal.services.StandIns;
import com.seltaren.universal.ui.helpers.LabsFeature;
import com.seltaren.universal.ui.views.MuteUnmuteView;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The audio jobs in session, from the program's start: the audio panel, dial-in, mute and unmute, dial-out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AudioJobTest extends InSessionScreens {

    /**
     * Runs before each test, so every scenario here starts from the onAPhone setup.
     */
    @Before
    public void phone() throws ReflectiveOperationException {
        onAPhone();
    }

    /** Joins as one who dials in by phone: the program offers its dialer as the session starts. */
    private android.app.AlertDialog joinDialingIn() throws Exception {
        // Must come before the join: with VoIP off, the session opens with the dialer, and that
        // dialog is what this helper returns.
        G2MSharedPreferences.setUseVoIP(false);
        joinIntoSession();
        return dialer();
    }

    @Test
    public void connectByInternetFromTheAudioPanel() throws Exception {
        // The dialer is left open and unused, and the audio panel is used instead.
        joinDialingIn();
        connectInternetAudioFromThePanel();
        assertEquals(IVoiceModel.ConnectionType.VOIP, VoiceModel.getInstance().getConnectionType());
        // A nonzero connection ID shows that a VoIP leg was actually set up, not only that the
        // connection type changed.
        assertTrue(VoiceModel.getInstance().getVoipConnectionId() != 0);
        assertTrue(top().findViewById(R.id.Audio_Connected_By_Internet).isShown());
    }

    @Test
    public void dialInByPhoneCallsTheConferenceWithTheAccessCodeAndAudioPin() throws Exception {
        android.app.AlertDialog dialer = joinDialingIn();
        // The relay is registered as a voice-session listener before the dialer's positive button
        // is pressed, so it sees the events that follow the call.
        MeetingAudio.Relay engine = new MeetingAudio.Relay();
        ((IVoiceSession) voice.get().onBind(null)).registerListener(engine);
        dialer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The call intent is recorded in otherApps rather than opening a dialer; the test waits up
        // to 5000 ms for it.
        runUntil(() -> !otherApps.isEmpty(), 5000);
        // The voice engine waits for the phone leg.
        engine.await("network");
        Intent call = otherApps.get(0);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        long id = meetings.get(0);
        // The PIN handed to this attendee as it joined (the organizer had one as it started the meeting).
        java.util.List<Integer> pins = services.meeting(id).session.audioPins;
        int pin = pins.get(pins.size() - 1);
        // The dial string is the default number, two commas, then the meeting ID and the PIN with
        // no separator; for example, number 100, ID 7 and PIN 42 give tel:100,,742.
        assertEquals("tel:" + AudioModel.getInstance().getDefaultPhoneNumber().getNumber() + ",," + id + pin, call.getData().toString());
        assertEquals(IVoiceModel.ConnectionType.PSTN, VoiceModel.getInstance().getConnectionType());
    }

    @Test
    public void muteAndUnmuteFromTheFooter() throws Exception {
        // Internet audio is joined as the session starts; the meeting is joined muted.
        G2MSharedPreferences.setUseVoIP(true);
        joinIntoSession();
        // The mute control is found by its class within the footer, not by an ID.
        View mute = StandIns.find(top().findViewById(R.id.insession_footer), MuteUnmuteView.class);
        // Waits up to 10 s until the control is enabled and shows the muted image, the state the
        // meeting is joined in.
        runUntil(() -> mute.isEnabled() && mute.findViewById(R.id.muted_image_button).isShown(), 10000);
        assertEquals(IVoiceModel.MuteState.SELF_MUTED, VoiceModel.getInstance().getMuteState());

        // Each click toggles the state: muted to unmuted here, then back to muted on the second
        // click, with both the image and the model checked each time.
        mute.performClick();
        runUntil(() -> mute.findViewById(R.id.unmuted_image_button).isShown(), 5000);
        assertEquals(IVoiceModel.MuteState.UNMUTED, VoiceModel.getInstance().getMuteState());

        mute.performClick();
        runUntil(() -> mute.findViewById(R.id.muted_image_button).isShown(), 5000);
        assertEquals(IVoiceModel.MuteState.SELF_MUTED, VoiceModel.getInstance().getMuteState());
    }

    /** The mute button's dialog stops listening to the audio model once the meeting is left and its screen is gone. */
    @Test
    public void leavingTheMeetingLetsGoOfTheMuteButtonsDialog() throws Exception {
        // The dialer is declined, so the session runs without a phone leg while the mute control's
        // dialog is still created.
        joinDialingIn().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        View mute = StandIns.find(top().findViewById(R.id.insession_footer), MuteUnmuteView.class);
        // Reads the private field by reflection, so the same object can be checked for
        // registration before and after leaving.
        Object muteDialog = org.robolectric.util.ReflectionHelpers.getField(mute, "_muteUnmuteDialog");
        assertTrue(listensToAudio(muteDialog));
        // Leaving goes through the confirmation dialog titled Leave_Session.
        top().findViewById(R.id.insession_titlebar_leave_button).performClick();
        String title = top().getString(R.string.Leave_Session);
        runUntil(() -> dialog(title) != null, 5000);
        dialog(title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits up to 10 s for PostMeetingActivity to be on top, by which point the in-session
        // screen is gone.
        runUntil(() -> top().getClass().getSimpleName().equals("PostMeetingActivity"), 10000);
        assertTrue(!listensToAudio(muteDialog));
    }

    /**
     * Compares by identity (==), not equals, against each entry of AudioModel's private
     * _listenersManager field, which is cast to Iterable; returns false when no entry is that
     * object.
     */
    private static boolean listensToAudio(Object listener) {
        for (Object registered : (Iterable<?>) org.robolectric.util.ReflectionHelpers.getField(AudioModel.getInstance(), "_listenersManager")) {
            if (registered == listener) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aPhoneCallMutesThenTakesTheInternetAudioAndHandsItBack() throws Exception {
        G2MSharedPreferences.setUseVoIP(true);
        joinIntoSession();
        View mute = StandIns.find(top().findViewById(R.id.insession_footer), MuteUnmuteView.class);
        runUntil(() -> mute.isEnabled() && mute.findViewById(R.id.muted_image_button).isShown(), 10000);
        // Unmutes first, so the test can observe the incoming call muting the microphone.
        mute.performClick();
        runUntil(() -> VoiceModel.getInstance().getMuteState() == IVoiceModel.MuteState.UNMUTED, 5000);
        // The shadow of the application's telephony service lets the test set the call state
        // directly.
        org.robolectric.shadows.ShadowTelephonyManager phone = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));

        // It rings: the microphone is muted.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        runUntil(() -> VoiceModel.getInstance().getMuteState() == IVoiceModel.MuteState.SELF_MUTED, 5000);
        assertEquals(IVoiceModel.MuteState.SELF_MUTED, VoiceModel.getInstance().getMuteState());
        // Answered: the call takes the audio.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // OFFHOOK means the call was answered; the test waits for the internet voice leg to become
        // DISCONNECTED.
        runUntil(() -> VoiceModel.getInstance().getVoiceState() == IVoiceModel.VoiceState.DISCONNECTED, 5000);
        assertEquals(IVoiceModel.VoiceState.DISCONNECTED, VoiceModel.getInstance().getVoiceState());
        // Hung up: internet audio comes back, still muted.
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Back at IDLE, the test waits up to 10 s for reconnection and the muted image; the state
        // stays SELF_MUTED, not the UNMUTED it had before the call.
        runUntil(() -> VoiceModel.getInstance().getVoiceState() == IVoiceModel.VoiceState.CONNECTED
                && mute.findViewById(R.id.muted_image_button).isShown(), 10000);
        assertEquals(IVoiceModel.VoiceState.CONNECTED, VoiceModel.getInstance().getVoiceState());
        assertEquals(IVoiceModel.MuteState.SELF_MUTED, VoiceModel.getInstance().getMuteState());
    }

    @Test
    public void aCallOnANetworkWithoutDataInCallsLeavesTheMeetingAndRejoinJoinsItAfresh() throws Exception {
        G2MSharedPreferences.setUseVoIP(true);
        joinIntoSession();
        // The current network info is kept so it can be restored once the call ends.
        android.net.ConnectivityManager net = (android.net.ConnectivityManager) top().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo data = net.getActiveNetworkInfo();
        org.robolectric.shadows.ShadowTelephonyManager phone = shadowOf((TelephonyManager) top().getSystemService(Context.TELEPHONY_SERVICE));
        // The call takes the data connection until it ends.
        shadowOf(net).setActiveNetworkInfo(null);
        // With no active network and the call off-hook, the program moves to PhoneCallActivity.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        runUntil(() -> top() instanceof com.seltaren.universal.ui.activities.PhoneCallActivity, 5000);
        // The call ends and then the saved network is restored, before the rejoin button is
        // awaited.
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(net).setActiveNetworkInfo(data);
        // rejoin is looked up on PhoneCallActivity while that activity is on top.
        View rejoin = top().findViewById(R.id.rejoin);
        runUntil(() -> rejoin.isShown() && rejoin.isEnabled(), 5000);
        rejoin.performClick();
        // Rejoining runs a fresh join: the test waits up to 30 s for an InSessionActivity and the
        // WaitingRoom state.
        runUntil(() -> top().getClass().getSimpleName().startsWith("InSessionActivity") && com.seltaren.android.gotomeeting.G2MApplication
                .getApplicationState() == com.seltaren.android.gotomeeting.G2MApplication.EnumApplicationState.WaitingRoom, 30000);
    }

    @Test
    public void dialOutCallsANumberIntoTheMeeting() throws Exception {
        // Dial-out is a Labs feature, turned on.
        LabsSharedPreferences.setLabsOn(true);
        // Writes the DIALOUT key straight into the Labs preferences file; both the global Labs
        // switch and this key are set before the join.
        RuntimeEnvironment.getApplication().getSharedPreferences(LabsSharedPreferences.getPreferenceName(), 0).edit()
                .putBoolean(LabsFeature.DIALOUT.getKey(), true).commit();
        joinIntoSession();
        // The dial-out button sits in the attendees view, which is opened from the footer.
        top().findViewById(R.id.insession_footer_attendees).performClick();
        runUntil(() -> top().findViewById(R.id.DialOutButton) != null && top().findViewById(R.id.DialOutButton).isShown(), 5000);
        top().findViewById(R.id.DialOutButton).performClick();
        // The make-call dialog is a framework DialogFragment found by its tag.
        runUntil(() -> top().getFragmentManager().findFragmentByTag("DIALOUT_MAKE_CALL_TAG") != null, 5000);
        View call = ((android.app.DialogFragment) top().getFragmentManager().findFragmentByTag("DIALOUT_MAKE_CALL_TAG")).getView();
        ((EditText) call.findViewById(R.id.PhoneNumber)).setText("(555) 010-0199");
        // Typing a number enables MakeCallButton.
        assertTrue(call.findViewById(R.id.MakeCallButton).isEnabled());
        call.findViewById(R.id.MakeCallButton).performClick();
        // Waits for both the recorded dial-out request and a toast.
        runUntil(() -> !services.calls().isEmpty() && ShadowToast.getLatestToast() != null, 10000);
        JSONObject made = services.calls().get(0);
        // The number is sent as digits only, so (555) 010-0199 becomes 5550100199, while the toast
        // shows it as typed.
        assertEquals("5550100199", made.getString("number"));
        // meetingID is sent as the meeting's numeric ID written as a string.
        assertEquals(Long.toString(meetings.get(0)), made.getString("meetingID"));
        assertEquals(top().getString(R.string.Dialout_Success_Message, "(555) 010-0199"), ShadowToast.getTextOfLatestToast());
    }
}
