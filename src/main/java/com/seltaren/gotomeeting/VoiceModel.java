/*
 * Turns the JSON strings and values held in SessionInfo into an MVoiceSessionParams object,
 * serialises that into a TContainer, overrides codec and delay values, and hands the result's
 * string form to the native _connect. The native layer reports back through the dispatcher, which
 * forwards each callback to this object, to the phone-state monitor and to any listeners added
 * later. When audio starts, echo cancellation is requested. Phone-state changes drive the mute
 * state. disconnect deactivates the monitor before closing the native session.
 */
package com.seltaren.gotomeeting;

import android.os.Binder;
import android.os.Build;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.voice.MVoiceSessionParams;
import com.seltaren.android.util.TContainer;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppLogger;
import unnamed.ConnectionCallback;
import unnamed.ErrorLogger;
import unnamed.ListenerDispatcher;
import unnamed.ListenerList;
import unnamed.OperationResult;
import unnamed.PhoneStateMonitor;
import unnamed.ResultCodes;
import unnamed.SessionInfo;
import unnamed.VoiceListener;
import unnamed.VoiceStateSource;

/**
 * Builds the voice session parameters from the session info and drives the
 * native voice connection.
 */
public class VoiceModel extends Binder implements IVoiceModel, VoiceListener, VoiceStateSource.VoiceStateListener {

    // Voice listeners
    private ListenerList<VoiceListener> listeners = new ListenerList<VoiceListener>();

    /**
     * Handed to the native layer as its connection callback; listeners passed to addListener and
     * removeListener are kept here.
     */
    private ListenerDispatcher dispatcher = new ListenerDispatcher();

    // This is the object serialized for the native model that has all the parsed out
    // values
    private MVoiceSessionParams sessionParams;

    private PhoneStateMonitor phoneStateMonitor;

    /**
     * Adds this object to the dispatcher first and the monitor second, then registers with the
     * monitor so that onPhoneStateChanged receives state changes.
     */
    public VoiceModel() {
        phoneStateMonitor = PhoneStateMonitor.getInstance();
        dispatcher.addListener(this);
        dispatcher.addListener(phoneStateMonitor);
        PhoneStateMonitor.register(this);
    }

    // Construct the VCB Parameter portion of the connect parameter string
    private OperationResult buildConnectParams(TContainer params) {
        // Construct the properly formatted connect string from the session
        // parameters
        TContainer vcbParams = (TContainer) ((TContainer) params.get("ConferenceParams")).get("VCBParams");

        // Replaces whatever writeTo placed here with the device-specific delay and a fixed tail
        // length of 270.
        vcbParams.put("delay", getDeviceDelay());
        vcbParams.put("tailLength", 270);

        // Overwrites the first codec with fixed values, whatever the session JSON listed. A second
        // codec, if present, is also overwritten; for example, with two listed codecs both are
        // replaced, and with one codec only the first is.
        Vector codecs = (Vector) vcbParams.get("Codec");
        TContainer codec = (TContainer) codecs.firstElement();
        codec.put("payloadType", 107);
        codec.put("frameLength", 20);
        codec.put("name", "SPEEX-WB");
        codec.put("samplingRate", 16000);
        codec.put("bitrate", 24000);

        // If we have ilbc, set it here.
        if (codecs.size() > 1) {
            TContainer bWifiiLBCCodec = (TContainer) codecs.elementAt(1);
            bWifiiLBCCodec.put("payloadType", 97);
            bWifiiLBCCodec.put("frameLength", 30);
            bWifiiLBCCodec.put("name", "iLBC");
            bWifiiLBCCodec.put("samplingRate", 8000);
            bWifiiLBCCodec.put("bitrate", 13333);
        }

        // Always reports success; connect relies only on the native result.
        return ResultCodes.SUCCESS;
    }

    // Fill the speaker info parts with the correct values
    private void fillSpeakerInfo(SessionInfo session, MVoiceSessionParams.SpeakerInfo speakerInfo) {
        // Uses only the first entry of the phone info array. A JSON error is logged and leaves the
        // number unset, while the token and access code below are still filled.
        try {
            String phoneInfoList = session.get(SessionInfo.SessionStringKey.SESSION_PHONE_INFO);
            JSONArray array = new JSONArray(phoneInfoList);
            JSONObject arrayObject = array.getJSONObject(0);
            speakerInfo.number = arrayObject.getString("number");
        } catch (JSONException e) {
            ErrorLogger.log("Exception in VoiceModel._makeSpeakerInfo()", e);
        }

        speakerInfo.authToken = session.get(SessionInfo.SessionStringKey.SESSION_SPEAKER_AUTH_TOKEN);
        speakerInfo.accessCode = session.get(SessionInfo.SessionStringKey.SESSION_ACCESS_CODE);
    }

    // Fill the common parameter objects
    private void fillCommParams(SessionInfo session, MVoiceSessionParams.CommParams commParams) {
        // Appends the ports and ip/isp pairs of every gateway into flat lists; for example, two
        // gateways with 2 and 3 ports give five ports. Unlike the other parsers, a JSON error here
        // is rethrown with the raw list, so connect fails.
        String vgwList = session.get(SessionInfo.SessionStringKey.SESSION_VGW_LIST);

        try {
            JSONArray array = new JSONArray(vgwList);
            JSONObject vgw;
            JSONArray ports;
            JSONArray ispsAndIps;
            JSONObject ip;

            for (int i = 0; i < array.length(); i++) {
                vgw = array.getJSONObject(i);

                ports = vgw.getJSONArray("ports");
                for (int j = 0; j < ports.length(); j++) {
                    commParams.ports.add(ports.getInt(j));
                }

                ispsAndIps = vgw.getJSONArray("ipIspList");
                for (int j = 0; j < ispsAndIps.length(); j++) {
                    ip = ispsAndIps.getJSONObject(j);
                    MVoiceSessionParams.CommParams.Server curServer = new MVoiceSessionParams.CommParams.Server();
                    curServer.ip = ip.getString("ip");
                    curServer.isp = ip.getString("isp");
                    commParams.servers.add(curServer);
                }
            }
        } catch (JSONException e) {
            ErrorLogger.log("Exception in VoiceModel._makeCommParams()", e);
            throw new RuntimeException("VoiceModel._makeCommParams() vgwList: " + vgwList + " exception: " + e.toString());
        }

        commParams.disableUdp = session.get(SessionInfo.SessionFlagKey.SESSION_DISABLE_UDP);
    }

    // Fill the session parameters with correct values
    private void fillSessionParams(SessionInfo sessionInfo, MVoiceSessionParams.SessionParams sessionParams) {
        // Scalar fields are copied straight from the session; the nested comm and vcb parts are
        // filled by their own helpers.
        sessionParams.correlationKey = sessionInfo.get(SessionInfo.SessionStringKey.SESSION_CORRELATION_KEY);
        sessionParams.supportedModes = sessionInfo.get(SessionInfo.SessionStringKey.SESSION_SUPPORTED_MODES);
        sessionParams.initialMode = sessionInfo.get(SessionInfo.SessionStringKey.SESSION_INITIAL_MODE);

        fillCommParams(sessionInfo, sessionParams.commParams);

        sessionParams.userId = sessionInfo.get(SessionInfo.SessionStringKey.SESSION_USER_ID);
        sessionParams.authToken = sessionInfo.get(SessionInfo.SessionStringKey.SESSION_AUTH_TOKEN);
        sessionParams.audioKey = sessionInfo.get(SessionInfo.SessionIntKey.SESSION_AUDIO_KEY);

        fillVcbParams(sessionInfo, sessionParams.vcbParams);
    }

    private void fillVcbParams(SessionInfo sessionInfo, MVoiceSessionParams.VcbParams vcbParams) {
        fillCodecs(sessionInfo, vcbParams.codecs);
        vcbParams.ip = sessionInfo.get(SessionInfo.SessionStringKey.SESSION_VCB_IP);
        vcbParams.port = sessionInfo.get(SessionInfo.SessionIntKey.SESSION_VCB_PORT);
        vcbParams.options.asUpdates = sessionInfo.get(SessionInfo.SessionFlagKey.SESSION_AS_UPDATES);
        vcbParams.options.rtUpdates = sessionInfo.get(SessionInfo.SessionFlagKey.SESSION_RT_UPDATES);
        vcbParams.options.dtx = sessionInfo.get(SessionInfo.SessionFlagKey.SESSION_DTX);
        // Audio input and output are always enabled, and the language code comes from the
        // application's locale.
        vcbParams.options.audioInEnabled = true;
        vcbParams.options.audioOutEnabled = true;
        vcbParams.options.language = G2MApplication.instance.getLocale().getLanguage();

    }

    private void fillCodecs(SessionInfo sessionInfo, ArrayList<MVoiceSessionParams.Codec> codecs) {

        String vcbCodecList = sessionInfo.get(SessionInfo.SessionStringKey.SESSION_CODEC);
        JSONObject codecObject;
        MVoiceSessionParams.Codec codecParams;

        // A JSON error stops the loop, but codecs parsed before it stay in the list; for example,
        // if the third entry lacks "channels", the first two are kept.
        try {
            JSONArray array = new JSONArray(vcbCodecList);

            for (int i = 0; i < array.length(); i++) {
                codecObject = array.getJSONObject(i);
                codecParams = new MVoiceSessionParams.Codec();
                fillCodec(codecObject, codecParams);
                codecs.add(codecParams);
            }
        } catch (JSONException e) {
            ErrorLogger.log("Exception in VoiceModel._makeCodecs()", e);
        }

    }

    /**
     * Every key is required; a missing one throws JSONException up to fillCodecs.
     */
    private void fillCodec(JSONObject codecObject, MVoiceSessionParams.Codec codecParams) throws JSONException {
        codecParams.payloadType = codecObject.getInt("payloadType");
        codecParams.frameLength = codecObject.getInt("frameLength");
        codecParams.name = codecObject.getString("name");
        codecParams.bitrate = codecObject.getInt("bitrate");
        codecParams.channels = codecObject.getInt("channels");
        codecParams.samplingRate = codecObject.getInt("samplingRate");
    }

    private OperationResult prepareSession() {
        SessionInfo session = SessionInfo.getInstance();

        // A new params object is built on every call, so a later connect does not append to the
        // lists filled by an earlier one.
        sessionParams = new MVoiceSessionParams();

        // fill the individual parts of the session parameters
        fillSessionParams(session, sessionParams.session);
        fillSpeakerInfo(session, sessionParams.speaker);

        return ResultCodes.SUCCESS;
    }

    /**
     * Each native method returns an int code that callers wrap in an OperationResult.
     */
    private native int _connect(String sessionParams, ConnectionCallback callback);

    private native int _disconnect();

    private native int _mute(boolean isMuted, int muteType);

    private native int _enableEchoCancellation(boolean isEnabled);

    /**
     * Passed to _mute as the mute type on every mute change; being static and public, it applies
     * to every instance.
     */
    public static int muteMode = 0;

    private boolean isEchoCancellationSupported() {
        // Echo cancellation is treated as supported only when the primary ABI is exactly
        // "armeabi-v7a".
        return Build.CPU_ABI.equals("armeabi-v7a");
    }

    /**
     * Returns the audio delay tuned for known device models; other models
     * use the default delay.
     */
    private int getDeviceDelay() {
        // Defaults to 330. Four exact model strings override it, and any other model, including
        // one whose name only differs in case, gets 330.
        int baseDelay = 330;

        if (Build.MODEL.equals("DROID3")) {
            baseDelay = 245;
        } else if (Build.MODEL.equals("ADR6400L")) {
            baseDelay = 300;
        } else if (Build.MODEL.equals("Xoom")) {
            baseDelay = 245;
        } else if (Build.MODEL.equals("Transformer TF101")) {
            baseDelay = 260;
        }

        return baseDelay;
    }

    /**
     * Connects to the voice conference associated with the current
     * model.
     */
    @Override
    public OperationResult connect() {
        // Parses the session, serialises it with writeTo, applies the connect overrides and passes
        // the container's string form to the native layer.
        OperationResult result = prepareSession();
        if (result.getCode() != ResultCodes.SUCCESS.getCode()) return result;

        TContainer connectParams = new TContainer();

        sessionParams.writeTo(connectParams);
        buildConnectParams(connectParams); // append specific connect parameters

        int ret = _connect(connectParams.toString(), dispatcher);
        return new OperationResult(ret);
    }

    /**
     * The core voice session indicates that audio was started.
     */
    @Override
    public OperationResult onAudioStarted(int coreVoiceResult) {
        // The core result code is not checked; echo cancellation is requested whenever audio
        // starts.
        setEchoCancellation(true);
        return ResultCodes.SUCCESS;
    }

    /**
     * The core voice session indicates that audio was configured.
     */
    @Override
    public OperationResult onAudioConfigured(int coreVoiceResult, boolean recordingSupported) {
        return ResultCodes.SUCCESS;
    }

    /**
     * Registers a listener with the dispatcher.
     * 
     * @param listener
     *            The listener to add
     * 
     */
    @Override
    public OperationResult addListener(VoiceListener listener) {
        // Listeners registered here receive the same native callbacks as this object and the
        // phone-state monitor.
        return dispatcher.addListener(listener);
    }

    public void setMuted(boolean isMuted) throws Exception {
        AppLogger.info("User has " + (isMuted ? "" : "un") + "muted themselves");
        // A non-success native code is turned into an exception, so callers must handle a failed
        // mute.
        int ret = _mute(isMuted, muteMode);
        OperationResult result = new OperationResult(ret);

        if (result.getCode() != ResultCodes.SUCCESS.getCode()) {
            throw new Exception("Mute operation failed!. If running on emulator, this should always fail");
        }
    }

    /**
     * A notification coming from the PhoneStateMonitor.
     */
    @Override
    public void onPhoneStateChanged(boolean isForegrounded, PhoneStateMonitor.PhoneState newState) {
        try {
            // don't change mute state for PHONE_CALL_STOPPED state
            if (newState == PhoneStateMonitor.PhoneState.PHONE_CALL_STOPPED) return;

            setMuted(isForegrounded);
        } catch (Exception e) {
            ErrorLogger.log("Unable to set mute state", e);
        }
    }

    @Override
    public OperationResult disconnect() {
        AppLogger.info("VoiceModel: disconnect started");
        int ret;
        // The monitor is deactivated before the native session closes.
        phoneStateMonitor.setActive(false);
        ret = _disconnect();
        return new OperationResult(ret);
    }

    @Override
    public OperationResult removeListener(VoiceListener listener) {
        return dispatcher.removeListener(listener);
    }

    /**
     * Enables or disables echo cancellation. It stays off on hardware
     * that does not support it.
     */
    public void setEchoCancellation(boolean enabled) {
        boolean isSupported = isEchoCancellationSupported();

        if (isSupported) {
            AppLogger.info("This session has turned echo cancellation " + (enabled ? "on" : "off"));
        } else {
            AppLogger.info("This phone's hardware does not support echo cancellation");
        }

        // Unsupported hardware always receives false; for example, a request to enable on another
        // ABI calls _enableEchoCancellation(false). A failure is only logged.
        int ret = _enableEchoCancellation(enabled && isSupported);

        OperationResult result = new OperationResult(ret);
        if (result.getCode() != ResultCodes.SUCCESS.getCode()) {
            AppLogger.error("Failed to enable or disable echo cancellation (" + result.getCode() + ")");
        }
    }

    /**
     * The dispatcher requires these handlers, but this object takes no action on presenter or
     * speaker mute changes.
     */
    @Override
    public void onPresenterMuteChanged(boolean isPresenterMuted) {

    }

    @Override
    public void onSpeakerMuteChanged(boolean isSpeakerMuted) {

    }

    @Override
    public VoiceStateSource getPhoneStateSource() {
        // Returns the monitor obtained in the constructor, the same one the dispatcher notifies.
        return phoneStateMonitor;
    }

}
