/*
 * Runs one voice session on a native engine. connect gathers MeetingModel settings into an
 * MVoiceSessionParams, serializes it into a TContainer, and overwrites the VCB delay, tail length
 * and codec entries there. It then registers with a static dispatcher and passes the text form to
 * _connect. Events reach this object through the dispatcher in the handle methods. These record
 * association ids or pass the event to each non-null listener while holding the listener set's
 * lock. Mute, drop and echo control call the native side directly and turn error codes into
 * exceptions or log lines. disconnect removes the session from the dispatcher before the native
 * disconnect.
 */
package com.seltaren.gotomeeting;

import android.content.Context;
import android.os.Binder;
import android.os.Build;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.foundation.debugging.ECError;
import com.seltaren.universal.foundation.debugging.ECResult;
import com.seltaren.universal.helpers.IVoiceSession;
import com.seltaren.universal.helpers.voice.G2MVoIPDispatchHandler;
import com.seltaren.universal.helpers.voice.IG2MVoIPDispatchHandlerListener;
import com.seltaren.universal.helpers.voice.IJNIDispatchHandler;
import com.seltaren.universal.helpers.voice.MVoiceSessionParams;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.models.Participant;
import com.seltaren.universal.networking.rest.IAudioInfo;
import com.seltaren.universal.networking.rest.ISessionInfo;
import com.seltaren.universal.networking.rest.meeting.audio.Codec;
import com.seltaren.universal.networking.rest.meeting.audio.VGW;
import com.seltaren.universal.util.ListenersManager;
import com.seltaren.universal.util.LocaleUtil;
import com.seltaren.universal.util.TContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class VoipSession extends Binder implements IVoiceSession, IG2MVoIPDispatchHandlerListener {

    /**
     * One dispatcher shared by every instance. It is handed to _connect; connect adds this session
     * to it and disconnect removes it.
     */
    private static final G2MVoIPDispatchHandler callbackRegistry = new G2MVoIPDispatchHandler();
    /**
     * Shared by all instances and passed to _mute as its timestamp argument. It goes up by one for
     * each mute request.
     */
    static int muteSequence = 0;
    /**
     * Replaced on each connect; holds the parameters most recently built.
     */
    private MVoiceSessionParams params;
    /**
     * VoIP connection id from associations; mute passes it to _mute as the connection to act on.
     */
    private int state = 0;
    /**
     * PSTN connection id from the last association; handleDrop compares dropped ids with it.
     */
    private int level = 0;
    private int mode = 0;
    /**
     * These flags become the recv and send options of the VCB parameters.
     */
    private boolean audioEnabled;
    private boolean videoEnabled;
    private final Context context;
    /**
     * Each notifying method holds this object's lock while it iterates.
     */
    private ListenersManager<IVoiceSessionListener> listeners = new ListenersManager<IVoiceSessionListener>();

    public VoipSession(Context context) {
        this.context = context;
    }

    /**
     * Receives the serialized TContainer text and the dispatcher that will deliver events back.
     * Its return code is wrapped in an ECResult.
     */
    private native int _connect(String params, IJNIDispatchHandler handler);

    private native int _mute(boolean mute, int state, boolean vc, int msTimeStamp);

    private native int _drop(int connectionId);

    private native int _enableEchoCancellation(boolean enable);

    private native int _enableEchoSuppression(boolean enable);

    private native int _disconnect();

    /**
     * Overwrites fixed values onto the codec entries produced by serialize, whatever the meeting
     * model supplied. ConferenceParams, VCBParams and a non-empty Codec vector must exist,
     * otherwise this throws. Always returns eNoError.
     */
    private ECResult configureVcbParams(TContainer params) {
        TContainer confParams = (TContainer) params.get("ConferenceParams");
        TContainer vcbParams = (TContainer) confParams.get("VCBParams");
        // Depends on the device model: for example 245 on a Xoom, and 330 on any model not listed.
        vcbParams.set("delay", getDelayForDevice());
        vcbParams.set("tailLength", 270);
        Vector codecs = (Vector) vcbParams.get("Codec");
        TContainer codec1 = (TContainer) codecs.firstElement();

        // first codec: speex wideband
        codec1.set("payloadType", 107);
        codec1.set("frameLength", 20);
        codec1.set("name", "SPEEX-WB");
        codec1.set("samplingRate", 16000);
        codec1.set("bitrate", 24000);
        // Only a second entry, if there is one, is rewritten; entries after it keep their
        // serialized values.
        if (codecs.size() > 1) {
            TContainer codec2 = (TContainer) codecs.elementAt(1);
            codec2.set("payloadType", 97);
            codec2.set("frameLength", 30);
            codec2.set("name", "iLBC");
            codec2.set("samplingRate", 8000);
            codec2.set("bitrate", 13333);
        }
        return ECError.eNoError;
    }

    private void fillVgwParams(MVoiceSessionParams.CommParameters vgwParams) {
        IAudioInfo audioInfo = MeetingModel.getInstance().getAudioInfo();
        List<Integer> ports = audioInfo.getVgwPorts();
        // Without a port list, neither the ports nor the gateways are copied, but disableUdp is
        // still set.
        if (ports != null) {
            List<VGW> vgws = audioInfo.getVgws();

            for (Integer port : ports) {
                vgwParams.ports.add(port);
            }

            for (VGW vgw : vgws) {
                // Each gateway becomes one ip/isp pair, with the isp field taken from the gateway
                // name.
                MVoiceSessionParams.CommParameters.IpIsp ipIspEntry = new MVoiceSessionParams.CommParameters.IpIsp();
                ipIspEntry.ip = vgw.getIp();
                ipIspEntry.isp = vgw.getName();

                vgwParams.vgwList.add(ipIspEntry);
            }
        }
        // Boolean.TRUE.equals makes a missing value count as false.
        vgwParams.disableUdp = Boolean.TRUE.equals(audioInfo.isDisableUdp());
    }

    /**
     * The session's auth token is the organizer token when there is one, else the attendee role
     * token, as the session info adapter reads the role.
     */
    private void fillSessionParams(MVoiceSessionParams.ConferenceParameters conferenceParams) {
        ISessionInfo sessionInfo = MeetingModel.getInstance().getSessionInfo();
        IAudioInfo settings = MeetingModel.getInstance().getAudioInfo();
        conferenceParams.sessionCorrelationKey = settings.getSessionCorrelationKey();
        // Fills the nested speaker info here and the VCB parameters at the end.
        fillAccessParams(conferenceParams.speakerInfo);
        conferenceParams.userId = sessionInfo.getUserId();
        conferenceParams.authToken = (sessionInfo.getOrganizerToken() != null) ? sessionInfo.getOrganizerToken() : sessionInfo.getAttendeeRoleToken();
        conferenceParams.audioKey = settings.getAudioPin();
        fillVoiceParams(conferenceParams.vcbParams);
    }

    private void fillAccessParams(MVoiceSessionParams.SpeakerInfo dialInfo) {
        IAudioInfo audioInfo = MeetingModel.getInstance().getAudioInfo();
        // Only the first phone number is used; the list must contain at least one entry.
        dialInfo.phoneNumber = audioInfo.getPhoneNumbers().get(0).getNumber();
        dialInfo.authToken = audioInfo.getSpeakerAuthToken();
        dialInfo.accessCode = audioInfo.getAccessCode();
    }

    private void fillVoiceParams(MVoiceSessionParams.VCBParameters vcbParams) {
        // Codecs from the model go in first. After serialization, configureVcbParams overwrites
        // the first two.
        fillCodecs(vcbParams.codec);
        IAudioInfo settings = MeetingModel.getInstance().getAudioInfo();
        vcbParams.ip = settings.getVCBIP();
        vcbParams.port = settings.getVCBPort();
        vcbParams.options.asUpdates = Boolean.TRUE.equals(settings.getAsUpdates());
        vcbParams.options.rtUpdates = Boolean.TRUE.equals(settings.getRtUpdates());
        vcbParams.options.dtx = Boolean.TRUE.equals(settings.getDtx());
        vcbParams.options.recv = audioEnabled;
        vcbParams.options.send = videoEnabled;
        // Only the language code of the current locale is sent.
        vcbParams.options.language = LocaleUtil.getLocale().getLanguage();
    }

    private void fillCodecs(ArrayList<MVoiceSessionParams.Codec> codecs) {
        List<Codec> codecsFromModel = MeetingModel.getInstance().getAudioInfo().getCodecs();
        // A null codec list adds nothing. The target list is appended to and never cleared.
        if (codecsFromModel != null) {
            for (Codec codec : codecsFromModel) {
                MVoiceSessionParams.Codec codecParams = new MVoiceSessionParams.Codec();
                codecParams.payloadType = codec.getPayloadType();
                codecParams.frameLength = codec.getFrameLength();
                codecParams.name = codec.getName();
                codecParams.bitrate = codec.getBitrate();
                codecParams.channels = codec.getChannels();
                codecParams.samplingRate = codec.getSamplingRate();
                codecs.add(codecParams);
            }
        }
    }

    /**
     * The level argument goes into _mute's state slot. muteSequence advances on every call, even a
     * failed one. Any code other than eNoError becomes an Exception.
     */
    private void applyMute(boolean mute, boolean vc, int level) throws Exception {
        Log.debug("User has " + (mute ? "" : "un") + "muted themselves");
        int err = _mute(mute, level, vc, muteSequence++);
        ECResult error;
        error = new ECResult(err);
        if (error.code() != ECError.eNoError.code()) {
            throw new Exception("Mute operation failed!. " +
                    "If running on emulator, this should always fail");
        }
    }

    private ECResult buildParams() {
        // A new parameter object each time, so nothing from an earlier connect carries over. A
        // failure in a fill step comes out as an exception, not as the returned code.
        this.params = new MVoiceSessionParams();
        fillVgwParams(this.params.commParams);
        fillSessionParams(this.params.conferenceParams);
        return ECError.eNoError;
    }

    private boolean isArmv7() {
        // Checks only the primary ABI string.
        return Build.CPU_ABI.equals("armeabi-v7a");
    }

    private int getDelayForDevice() {
        int delay = 330;
        // Models are matched by their exact model string.
        if (Build.MODEL.equals("DROID3")) {
            delay = 245;
        } else if (Build.MODEL.equals("ADR6400L")) {
            delay = 300;
        } else if (Build.MODEL.equals("Xoom")) {
            delay = 245;
        } else if (Build.MODEL.equals("Transformer TF101")) {
            delay = 260;
        }
        return delay;
    }
    /**
     * A zero VoIP id keeps the previous one, while the PSTN id and type are always replaced. Echo
     * cancellation is re-applied on every association. Type 1 (VoIP) reports the VoIP connection;
     * any other type reports the PSTN connection.
     */
    @Override
    public ECResult handleAssociation(int state, int level, int mode) {

        if (state != 0x0) {
            this.state = state;
        }
        this.level = level;
        this.mode = mode;

        enableEchoCancellation(true);

        // Holds the listener set's lock for the whole loop and skips null entries.
        synchronized (listeners) {
            for (IVoiceSessionListener l : listeners) {
                if (l != null) {
                    if ( this.mode == 1 ) {
                        l.onVoipConnected(this.state);
                    } else {
                        l.onPstnConnected(this.level);
                    }
                }
            }
        }

        return ECError.eNoError;
    }

    /**
     * Every connection's mute state reaches the listeners; VoiceModel keeps only its own
     * connection's.
     */
    @Override
    public ECResult handleOrganizerMute(int clientId, Participant.MuteState muteState) {
        synchronized (listeners) {
            for (IVoiceSessionListener l : listeners) {
                if (l != null) {
                    l.handleMuteEvent(clientId, muteState);
                }
            }
        }

        return ECError.eNoError;
    }

    /**
     * The flags are stored before buildParams because fillVoiceParams reads them: the first turns
     * receiving audio on, the second sending it. This session is registered with the dispatcher
     * before _connect is called. The result is _connect's code, or buildParams' code if that
     * failed.
     */
    @Override
    public ECResult connect(boolean audioEnabled, boolean videoEnabled) {
        this.audioEnabled = audioEnabled;
        this.videoEnabled = videoEnabled;
        ECResult error = buildParams();

        if (error.code() == ECError.eNoError.code()) {
            TContainer params = new TContainer();
            // Serialization must come first: configureVcbParams edits the container serialize
            // produced, so its fixed values replace the model's.
            this.params.serialize(params);
            configureVcbParams(params);
            callbackRegistry.registerListener(this);
            // The native side receives the container's text form together with the shared
            // dispatcher.
            error = new ECResult(_connect(params.toString(), callbackRegistry));

        }

        return error;
    }

    @Override
    public void handleNetworkDisconnect() {
        // Each non-null listener is told the network connection was lost.
        synchronized (listeners) {
            for (IVoiceSessionListener l : listeners) {
                if (l != null) {
                    l.onNetworkDisconnected();
                }
            }
        }
    }

    @Override
    public void registerListener(IVoiceSessionListener vl) {
        listeners.registerListener(vl);
    }

    @Override
    public void unregisterListener(IVoiceSessionListener vl) {
        listeners.unregisterListener(vl);
    }

    /**
     * Only a dropped id equal to the stored PSTN id reports the PSTN leg as gone. Listeners are
     * notified at most once, even if that id appears several times.
     */
    @Override
    public void handleDrop(List<Integer> lport) {
        for (Integer port : lport) {
            // The id is unboxed and compared by value; null ids are skipped.
            if (port == null || port != level) {
                continue;
            }
            synchronized (listeners) {
                for (IVoiceSessionListener l : listeners) {
                    if (l != null) {
                        l.onPstnDisconnected();
                    }
                }
            }
            break;
        }
    }

    @Override
    public void handleSpeakers(List<Integer> connectionIds) {
    }

    @Override
    public void mute(boolean muted) throws Exception {
        // Mutes this session's own VoIP connection, identified by the stored state id, as the
        // voice client.
        applyMute(muted, true, state);
    }

    /**
     * The organizer's mute of another connection: the same native call, not as the voice client.
     */
    @Override
    public void forceMute(boolean muteOn, int participantId) throws Exception {
        applyMute(muteOn, false, participantId);
    }

    @Override
    public void drop(int participantId) throws Exception {
        // A code other than eNoError becomes an Exception whose message contains the code.
        ECResult error = new ECResult(_drop(participantId));
        if (error.code() != ECError.eNoError.code()) {
            throw new Exception("Drop operation failed (" + error.code() + ")");
        }
    }

    @Override
    public void handleNetworkConnect() {
        synchronized (listeners) {
            for (IVoiceSessionListener l : listeners) {
                if (l != null) {
                    l.onNetworkConnected();
                }
            }
        }
    }

    public void enableEchoCancellation(boolean echoModeOn) {
        boolean isPhoneArmv7 = isArmv7();    // echo cancellation is only enabled on armeabi-v7a
        if (isPhoneArmv7) {
            Log.debug("This session has turned echo cancellation " + (echoModeOn ? "on" : "off"));
        } else {
            Log.debug("This phone's hardware does not support echo cancellation");
        }

        // On other ABIs the native call always receives false, so a request to turn cancellation
        // on turns it off.
        int err = _enableEchoCancellation(echoModeOn && isPhoneArmv7);
        ECResult error = new ECResult(err);
        // A failure is only logged, so callers, including handleAssociation, carry on unaware.
        if (error.code() != ECError.eNoError.code()) {
            Log.error("Failed to enable or disable echo cancellation (" + error.code() + ")");
        }
    }

    @Override
    public void enableEchoSuppression(boolean enable) {
        // As with echo cancellation, a failure is only logged.
        ECResult error = new ECResult(_enableEchoSuppression(enable));
        if (error.code() != ECError.eNoError.code()) {
            Log.error("Failed to enable or disable echo suppression (" + error.code() + ")");
        }
    }

    @Override
    public ECResult disconnect() {
        Log.debug("VoiceModel: disconnect started");
        // Removes this session from the shared dispatcher first, then returns the native
        // disconnect code as an ECResult.
        callbackRegistry.unregisterListener(this);
        return new ECResult(_disconnect());
    }
}
