/*
 * Turns phone call state changes into actions on the voice model: connect, disconnect, mute, and a
 * switch of notification state. register and unregister subscribe the single instance to
 * PhoneCallStateListener, which calls onStateChanged. That method picks one of two handlers
 * depending on whether NetworkInformation reports audio as connected.
 */
package unnamed;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.gotomeeting.models.IVoiceModel;

import unnamed.NotificationController.NotificationState;

public class VoiceCallStateHandler implements CallStateListener {

    private static VoiceCallStateHandler instance = null;
    private ConfirmationDialogController callStateCallback = null;

    private VoiceCallStateHandler() {
    }

    public static synchronized VoiceCallStateHandler getInstance() {
        if (instance == null) {
            instance = new VoiceCallStateHandler();
        }
        return instance;
    }

    private void handleCallStateWithVoice(final CallState callState) {
        final IVoiceModel model = VoiceModel.getInstance();
        IVoiceModel.ConnectionState voipState = model.getConnectionState();
        IVoiceModel.MuteState muteState = model.getMuteState();
        boolean g2mUsingVoip = AudioInfo2.getInstance().isVoipEnabled();

        // In phone-audio mode, a call going idle while voice is connecting or connected
        // disconnects it. Ringing and offhook do nothing in that mode.
        if (model.isPhoneAudioMode() && callState == CallState.IDLE &&
                (voipState == IVoiceModel.ConnectionState.CONNECTING ||
                voipState == IVoiceModel.ConnectionState.CONNECTED)) {
            model.disconnect();
        } else if (!model.isPhoneAudioMode()) {
            if (callState == CallState.IDLE) {
                // Reconnects only when voice is fully disconnected, so a connection already in
                // progress is left alone.
                if (voipState == IVoiceModel.ConnectionState.DISCONNECTED) {
                    NotificationController.getInstance(
                        AppEnvironment.getInstance().getContext())
                            .setState(NotificationState.INSESSION);
                    model.connect();
                }
            } else if (callState == CallState.RINGING) {
                // A ringing call only mutes VoIP audio, and only when it is unmuted; the
                // connection stays up in case the call is not answered.
                if (muteState == IVoiceModel.MuteState.UNMUTED &&
                        g2mUsingVoip) {
                    model.setMuted(true);
                }
            } else if (callState == CallState.OFFHOOK &&
                    g2mUsingVoip) {
                // An answered call drops VoIP and switches the notification to the
                // call-in-progress state.
                model.disconnect();
                NotificationController.getInstance(
                    AppEnvironment.getInstance().getContext())
                        .setState(NotificationState.GSM_CALL_IN_PROGRESS);
            }
        }
    }

    private void handleCallStateWithoutVoice(final CallState callState) {
        final IVoiceModel model = VoiceModel.getInstance();
        IVoiceModel.ConnectionState voipState = model.getConnectionState();

        if (model.isPhoneAudioMode() && callState == CallState.IDLE &&
                (voipState == IVoiceModel.ConnectionState.CONNECTING ||
                voipState == IVoiceModel.ConnectionState.CONNECTED)) {
            model.disconnect();
        } else if (callState == CallState.IDLE) {
            NotificationController.getInstance(
                    AppEnvironment.getInstance().getContext())
                            .setState(NotificationState.INSESSION);
            model.connect();
        }
        else
        {
            // Both ringing and offhook lead here.
            showCallInProgressNotice();
        }
    }

    private synchronized void showCallInProgressNotice() {
        // Skipped when the launcher activity is already in the CallInProgress state, so repeated
        // ringing or offhook events send event 10 only once per call.
        if (G2MApplication.launcherActivity != null &&
                G2MApplication.launcherActivity.getAppState() !=
                G2MApplication.AppState.CallInProgress) {
            G2MApplication.launcherActivity.handleEvent(10);
        }
    }

    @Override
    public void onStateChanged(final CallState callState) {
        if (NetworkInformation.getInstance().isAudioConnected()) {
            handleCallStateWithVoice(callState);
        } else {
            handleCallStateWithoutVoice(callState);
        }
    }

    public void setCallback(ConfirmationDialogController callback) {
        callStateCallback = callback;
    }

    public void register() {
        PhoneCallStateListener.getInstance().addListener(this);
    }

    public void unregister() {
        PhoneCallStateListener.getInstance().removeListener(this);
    }
}
