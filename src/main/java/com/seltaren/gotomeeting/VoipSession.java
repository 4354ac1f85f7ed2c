package com.seltaren.gotomeeting;

import android.os.Binder;
import android.os.Build;

import com.seltaren.android.gotomeeting.net.rest.meeting.audio.Codec;
import com.seltaren.android.gotomeeting.net.rest.meeting.audio.PhoneNumber;
import com.seltaren.android.gotomeeting.net.rest.meeting.audio.VGW;
import com.seltaren.android.gotomeeting.voice.IJNIDispatchHandler;
import com.seltaren.android.gotomeeting.voice.MVoiceSessionParams;
import com.seltaren.android.util.TContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import unnamed.AttendeeListModel;
import unnamed.AudioSettings;
import unnamed.ConferenceInfo;
import unnamed.ErrorCode;
import unnamed.ErrorCodeBase;
import unnamed.LocaleManager;
import unnamed.Log2;
import unnamed.MeetingInfoModel;
import unnamed.MeetingInfoModelImpl;
import unnamed.Participant;
import unnamed.ParticipantModel;
import unnamed.VoipDispatcher;
import unnamed.VoipListener;
import unnamed.ListenerList;

/**
 * All sessions share one static dispatcher, which is handed to native code as the callback
 * handler. A session is registered on connect and unregistered on disconnect.
 */
public class VoipSession extends Binder implements IVoiceSession, VoipListener {

    private static final VoipDispatcher callbackRegistry = new VoipDispatcher();
    /**
     * Static, so the mute sequence is shared by every session in the process.
     */
    static int muteSequence = 0;
    private MVoiceSessionParams params;
    private int state = 0;
    private int level = 0;
    private int mode = 0;
    private boolean audioEnabled;
    private boolean videoEnabled;
    private ListenerList<VoiceSessionListener> listeners = new ListenerList<VoiceSessionListener>();

    private native int _connect(String params, IJNIDispatchHandler handler);

    private native int _mute(boolean mute, int state, boolean vc, int msTimeStamp);

    private native int _enableEchoCancellation(boolean enable);

    private native int _disconnect();

    /**
     * Overwrites fixed values onto the codec entries produced by fillParams, whatever the meeting
     * model supplied. ConferenceParams, VCBParams and a non-empty Codec vector must exist,
     * otherwise this throws. Always returns CODE_2000.
     */
    private ErrorCodeBase configureVcbParams(TContainer params) {
        TContainer confParams = (TContainer) params.get("ConferenceParams");
        TContainer vcbParams = (TContainer) confParams.get("VCBParams");
        vcbParams.put("delay", getDelayForDevice());
        vcbParams.put("tailLength", 270);
        Vector codecs = (Vector) vcbParams.get("Codec");
        TContainer codec1 = (TContainer) codecs.firstElement();

        // first codec: speex wideband
        codec1.put("payloadType", 107);
        codec1.put("frameLength", 20);
        codec1.put("name", "SPEEX-WB");
        codec1.put("samplingRate", 16000);
        codec1.put("bitrate", 24000);
        // The second entry is set only if present. Entries beyond the second keep the model's
        // values.
        if (codecs.size() > 1) {
            TContainer codec2 = (TContainer) codecs.elementAt(1);
            codec2.put("payloadType", 97);
            codec2.put("frameLength", 30);
            codec2.put("name", "iLBC");
            codec2.put("samplingRate", 8000);
            codec2.put("bitrate", 13333);
        }
        return ErrorCode.CODE_2000;
    }

    /**
     * Ports and VGW entries are copied only when the port list is non-null, and in that case the
     * VGW list must be non-null too. disableUdp is always set.
     */
    private void fillVgwParams(MVoiceSessionParams.VgwParams vgwParams) {
        MeetingInfoModel meetingInfo = MeetingInfoModelImpl.getInstance();
        List<Integer> ports = meetingInfo.getAudioSettings().getVgwPorts();
        if (ports != null) {
            List<VGW> vgws = meetingInfo.getAudioSettings().getVgws();

            for (Integer port : ports) {
                vgwParams.ports.add(port);
            }

            for (VGW vgw : vgws) {
                MVoiceSessionParams.VgwParams.IpIspEntry ipIspEntry = new MVoiceSessionParams.VgwParams.IpIspEntry();
                ipIspEntry.ip = vgw.getIp();
                ipIspEntry.isp = vgw.getName();

                vgwParams.ipIspList.add(ipIspEntry);
            }
        }
        vgwParams.disableUdp = meetingInfo.getAudioSettings().isDisableUdp();
    }

    private void fillSessionParams(MVoiceSessionParams.ConferenceParams conferenceParams) {
        ConferenceInfo conferenceInfo = MeetingInfoModelImpl.getInstance().getConferenceInfo();
        AudioSettings settings = MeetingInfoModelImpl.getInstance().getAudioSettings();
        conferenceParams.sessionCorrelationKey = settings.getSessionCorrelationKey();
        fillAccessParams(conferenceParams.dialInfo);
        conferenceParams.userId = conferenceInfo.getTimezone();
        conferenceParams.authToken = conferenceInfo.getVersion();
        conferenceParams.audioKey = settings.getAudioPin();
        fillVoiceParams(conferenceParams.vcbParams);
    }

    private void fillAccessParams(MVoiceSessionParams.DialInfo dialInfo) {
        MeetingInfoModel meetingInfo = MeetingInfoModelImpl.getInstance();
        // Only the first phone number is used, so an empty list throws.
        dialInfo.number = ((PhoneNumber) meetingInfo.getAudioSettings().getPhoneNumbers().get(0)).getNumber();
        dialInfo.authToken = meetingInfo.getAudioSettings().getSpeakerAuthToken();
        dialInfo.accessCode = meetingInfo.getAudioSettings().getAccessCode();
    }

    /**
     * Reads audioEnabled and videoEnabled, so connect must set them before calling buildParams.
     */
    private void fillVoiceParams(MVoiceSessionParams.VcbParams vcbParams) {
        fillCodecs(vcbParams.codecs);
        AudioSettings settings = MeetingInfoModelImpl.getInstance().getAudioSettings();
        vcbParams.ipAddr = settings.getVCBIP();
        vcbParams.port = settings.getVCBPort();
        vcbParams.options.asUpdates = settings.getAsUpdates();
        vcbParams.options.rtUpdates = settings.getRtUpdates();
        vcbParams.options.dtx = settings.getDtx();
        vcbParams.options.audioEnabled = audioEnabled;
        vcbParams.options.videoEnabled = videoEnabled;
        vcbParams.options.language = LocaleManager.getLocale().getLanguage();
    }

    /**
     * Appends to the given list. Nothing is added when the model has no codecs.
     */
    private void fillCodecs(ArrayList<MVoiceSessionParams.CodecParams> codecs) {
        List<Codec> codecsFromModel = MeetingInfoModelImpl.getInstance().getAudioSettings().getCodecs();
        if (codecsFromModel != null) {
            for (Codec codec : codecsFromModel) {
                MVoiceSessionParams.CodecParams codecParams = new MVoiceSessionParams.CodecParams();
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
     * failed one. Any code other than CODE_2000 becomes an Exception.
     */
    private void applyMute(boolean mute, boolean vc, int level) throws Exception {
        Log2.debug("User has " + (mute ? "" : "un") + "muted themselves");
        int err = _mute(mute, level, vc, muteSequence++);
        ErrorCodeBase error;
        error = new ErrorCodeBase(err);
        if (error.getCode() != ErrorCode.CODE_2000.getCode()) {
            throw new Exception("Mute operation failed!. " +
                    "If running on emulator, this should always fail");
        }
    }

    /**
     * A fresh params object is built on every connect, so nothing carries over from an earlier
     * connect.
     */
    private ErrorCodeBase buildParams() {
        this.params = new MVoiceSessionParams();
        fillVgwParams(this.params.vgwParams);
        fillSessionParams(this.params.conferenceParams);
        return ErrorCode.CODE_2000;
    }

    private boolean isArmv7() {
        return Build.CPU_ABI.equals("armeabi-v7a");
    }

    /**
     * Default 330 for every model not listed. The result is written to VCBParams "delay".
     */
    private int getDelayForDevice() {
        int delay = 330;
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
     * A zero state keeps the previous state, while level and mode are always replaced. Echo
     * cancellation is re-applied on every association. Mode 1 notifies echo-mode listeners; any
     * other mode notifies connection-quality listeners.
     */
    @Override
    public ErrorCodeBase onVoiceAssociation(int state, int level, int mode) {

        if (state != 0x0) {
            this.state = state;
        }
        this.level = level;
        this.mode = mode;

        enableEchoCancellation(true);

        synchronized (listeners) {
            for (VoiceSessionListener l : listeners) {
                if (l != null) {
                    if ( this.mode == 1 ) {
                        l.onEchoModeChanged(this.state, this.level);
                    } else {
                        l.onConnectionQualityChanged(this.state, this.level);
                    }
                }
            }
        }

        return ErrorCode.CODE_2000;
    }

    /**
     * Only events whose clientId equals either of the two values read from the local participant
     * reach listeners. Other clients' mute changes are ignored.
     */
    @Override
    public ErrorCodeBase onMute(int clientId, boolean isMuted) {
        Participant participant =
                ((ParticipantModel) ParticipantModel.getInstance()).getParticipant(AttendeeListModel.getInstance().getMyId());

        if (clientId == participant.getVideoHeight() || clientId == participant.getVideoWidth()) {
            synchronized (listeners) {
                for (VoiceSessionListener l : listeners) {
                    if (l != null) {
                        l.onMuteChanged(isMuted);
                    }
                }
            }
        }

        return ErrorCode.CODE_2000;
    }

    /**
     * The flags are stored before buildParams because fillVoiceParams reads them. This session is
     * registered with the dispatcher before _connect is called. The result is _connect's code, or
     * buildParams' code if that failed.
     */
    @Override
    public ErrorCodeBase connect(boolean audioEnabled, boolean videoEnabled) {
        this.audioEnabled = audioEnabled;
        this.videoEnabled = videoEnabled;
        ErrorCodeBase error = buildParams();

        if (error.getCode() == ErrorCode.CODE_2000.getCode()) {
            TContainer params = new TContainer();
            this.params.fillParams(params);
            configureVcbParams(params);
            callbackRegistry.registerListener(this);
            error = new ErrorCodeBase(_connect(params.toString(), callbackRegistry));

        }

        return error;
    }

    @Override
    public void onDisconnect() {
        synchronized (listeners) {
            for (VoiceSessionListener l : listeners) {
                if (l != null) {
                    l.onDisconnected();
                }
            }
        }
    }

    @Override
    public void addListener(VoiceSessionListener vl) {
        listeners.add(vl);
    }

    /**
     * Only a port equal to the stored level triggers a reconnect. Listeners are notified at most
     * once, even if that port appears several times.
     */
    @Override
    public void onDrop(List<Integer> lport) {
        for (Integer port : lport) {
            if (port != level) {
                continue;
            }
            synchronized (listeners) {
                for (VoiceSessionListener l : listeners) {
                    if (l != null) {
                        l.onReconnecting();
                    }
                }
            }
            break;
        }
    }

    @Override
    public void setMuted(boolean muted) throws Exception {
        applyMute(muted, true, state);
    }

    @Override
    public void onConnect() {
        synchronized (listeners) {
            for (VoiceSessionListener l : listeners) {
                if (l != null) {
                    l.onConnected();
                }
            }
        }
    }

    /**
     * Native code is asked to enable echo cancellation only on armeabi-v7a. Other ABIs always pass
     * false. Failures are logged, not thrown.
     */
    public void enableEchoCancellation(boolean echoModeOn) {
        boolean isPhoneArmv7 = isArmv7();    // echo cancellation is only enabled on armeabi-v7a
        if (isPhoneArmv7) {
            Log2.debug("This session has turned echo cancellation " + (echoModeOn ? "on" : "off"));
        } else {
            Log2.debug("This phone's hardware does not support echo cancellation");
        }

        int err = _enableEchoCancellation(echoModeOn && isPhoneArmv7);
        ErrorCodeBase error = new ErrorCodeBase(err);
        if (error.getCode() != ErrorCode.CODE_2000.getCode()) {
            Log2.error("Failed to enable or disable echo cancellation (" + error.getCode() + ")");
        }
    }

    /**
     * The session is unregistered from the shared dispatcher before the native disconnect. The
     * result is the native disconnect code.
     */
    @Override
    public ErrorCodeBase disconnect() {
        Log2.debug("VoiceModel: disconnect started");
        callbackRegistry.unregisterListener(this);
        return new ErrorCodeBase(_disconnect());
    }
}
