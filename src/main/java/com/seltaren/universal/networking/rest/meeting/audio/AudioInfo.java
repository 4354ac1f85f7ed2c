/*
 * A mutable holder for one meeting's audio connection settings, filled field by field through
 * setters and read back through getters; in this document `AudioInfoDataAdapter` is what fills it.
 * Most fields are wrapper types or lists, so a value the source never supplied stays null. The
 * `is*` accessors for the audio-kind flags unbox their `Boolean` fields, so they throw a
 * `NullPointerException` unless the matching setter ran first with a non-null value. No getter or
 * setter copies lists or nested objects: callers share the same instances that were passed in.
 */
package com.seltaren.universal.networking.rest.meeting.audio;

import com.seltaren.universal.networking.rest.IAudioInfo;

import java.util.List;

public class AudioInfo implements IAudioInfo {
    /**
     * Public as well as reachable through `getVCBIP`/`setVCBIP`; the adapter fills it with the
     * first front-end processor IP, if there is one.
     */
    public String _VCBIP;
    /**
     * The adapter copies this from `_fepPort`, so it is null whenever no FEP port was parsed.
     */
    private Integer _VCBPort;
    /**
     * A single code already chosen for the current participant's role (listener or moderator) from
     * `_accessCodes`; it is public and also has accessors.
     */
    public String _accessCode;
    private AccessCodes _accessCodes;
    private Boolean _asUpdates;
    private Integer _audioPin;
    private String _audioType;
    private List<Codec> _codecs;
    /**
     * Exposed as the session correlation key through
     * `getSessionCorrelationKey`/`setSessionCorrelationKey`, not under its own field name.
     */
    private String _correlationKey;
    private Boolean _disableUdp;
    private Boolean _dtx;
    private List<String> _fepIps;
    private Integer _fepPort;
    private String _initialMode;
    /**
     * These three flags drive `isPrivate`, `isPstn`, `isVoip` and `isHybrid`, which all unbox
     * them, so they must be set before any of those methods is called.
     */
    private Boolean _isPrivate;
    private Boolean _isPstn;
    private Boolean _isVoip;
    private String _itfBillingId;
    private Modes _modes;
    private List<PhoneNumber> _phoneNumbers;
    /**
     * Public; holds the role-specific private message that the adapter stores after trimming it.
     */
    public String _privateMessage;
    private PrivateMessages _privateMessages;
    private Boolean _rtUpdates;
    private String _speakerAuthToken;
    /**
     * A comma-separated list of mode names, such as "Private" or "VoIP,PSTN,Private"; it is public
     * and also has accessors.
     */
    public String _supportedModes;
    /**
     * One list shared by all gateways rather than kept per `VGW`, so whoever sets it last decides
     * which ports are held.
     */
    private List<Integer> _vgwPorts;
    private List<VGW> _vgws;
    private VoipTickets _voipTickets;

    public String getAccessCode() {
        return this._accessCode;
    }

    public AccessCodes getAccessCodes() {
        return this._accessCodes;
    }

    public Boolean getAsUpdates() {
        return this._asUpdates;
    }

    public Integer getAudioPin() {
        return this._audioPin;
    }

    public String getAudioType() {
        return this._audioType;
    }

    public List<Codec> getCodecs() {
        return this._codecs;
    }

    public Boolean getDtx() {
        return this._dtx;
    }

    public List<String> getFepIps() {
        return this._fepIps;
    }

    public Integer getFepPort() {
        return this._fepPort;
    }

    public String getInitialMode() {
        return this._initialMode;
    }

    public String getItfBillingId() {
        return this._itfBillingId;
    }

    public Modes getModes() {
        return this._modes;
    }

    public List<PhoneNumber> getPhoneNumbers() {
        return this._phoneNumbers;
    }

    public String getPrivateMessage() {
        return this._privateMessage;
    }

    public PrivateMessages getPrivateMessages() {
        return this._privateMessages;
    }

    public Boolean getRtUpdates() {
        return this._rtUpdates;
    }

    /**
     * The name differs from the backing field `_correlationKey`.
     */
    public String getSessionCorrelationKey() {
        return this._correlationKey;
    }

    public String getSpeakerAuthToken() {
        return this._speakerAuthToken;
    }

    public String getSupportedModes() {
        return this._supportedModes;
    }

    public String getVCBIP() {
        return this._VCBIP;
    }

    public Integer getVCBPort() {
        return this._VCBPort;
    }

    public List<Integer> getVgwPorts() {
        return this._vgwPorts;
    }

    public List<VGW> getVgws() {
        return this._vgws;
    }

    public VoipTickets getVoipTickets() {
        return this._voipTickets;
    }

    /**
     * Unlike the `is*` methods below, this returns the wrapper as it is, so it can be null when
     * UDP was never configured.
     */
    public Boolean isDisableUdp() {
        return this._disableUdp;
    }

    /**
     * True only when both PSTN and VoIP are set. Because `&&` short-circuits, a false `_isPstn`
     * returns false without unboxing `_isVoip`. If `_isPstn` is null, this throws.
     */
    public boolean isHybrid() {
        return this._isPstn.booleanValue() && this._isVoip.booleanValue();
    }

    /**
     * Unboxes the flag, so it throws a `NullPointerException` if `setPrivate` was never called or
     * was given null.
     */
    public boolean isPrivate() {
        return this._isPrivate.booleanValue();
    }

    public boolean isPstn() {
        return this._isPstn.booleanValue();
    }

    public boolean isVoip() {
        return this._isVoip.booleanValue();
    }

    public void setAccessCode(String accessCode) {
        this._accessCode = accessCode;
    }

    public void setAccessCodes(AccessCodes accessCodes_) {
        this._accessCodes = accessCodes_;
    }

    public void setAsUpdates(Boolean asUpdates_) {
        this._asUpdates = asUpdates_;
    }

    public void setAudioPin(Integer audioPin_) {
        this._audioPin = audioPin_;
    }

    public void setAudioType(String audioType_) {
        this._audioType = audioType_;
    }

    public void setCodecs(List<Codec> codecs_) {
        this._codecs = codecs_;
    }

    public void setDisableUdp(Boolean disableUdp_) {
        this._disableUdp = disableUdp_;
    }

    public void setDtx(Boolean dtx_) {
        this._dtx = dtx_;
    }

    public void setFepIps(List<String> fepIps_) {
        this._fepIps = fepIps_;
    }

    public void setFepPort(Integer fepPort_) {
        this._fepPort = fepPort_;
    }

    public void setInitialMode(String initialMode_) {
        this._initialMode = initialMode_;
    }

    public void setItfBillingId(String itfBillingId_) {
        this._itfBillingId = itfBillingId_;
    }

    public void setModes(Modes modes_) {
        this._modes = modes_;
    }

    public void setPhoneNumbers(List<PhoneNumber> phoneNumbers_) {
        this._phoneNumbers = phoneNumbers_;
    }

    /**
     * Accepts null, which would make `isPrivate` throw later.
     */
    public void setPrivate(Boolean isPrivate_) {
        this._isPrivate = isPrivate_;
    }

    public void setPrivateMessage(String privateMessage) {
        this._privateMessage = privateMessage;
    }

    public void setPrivateMessages(PrivateMessages privateMessages_) {
        this._privateMessages = privateMessages_;
    }

    public void setPstn(Boolean isPstn) {
        this._isPstn = isPstn;
    }

    public void setRtUpdates(Boolean rtUpdates_) {
        this._rtUpdates = rtUpdates_;
    }

    public void setSessionCorrelationKey(String correlationKey) {
        this._correlationKey = correlationKey;
    }

    public void setSpeakerAuthToken(String speakerAuthToken) {
        this._speakerAuthToken = speakerAuthToken;
    }

    public void setSupportedModes(String supportedModes) {
        this._supportedModes = supportedModes;
    }

    public void setVCBIP(String VCBIP) {
        this._VCBIP = VCBIP;
    }

    public void setVCBPort(Integer VCBPort) {
        this._VCBPort = VCBPort;
    }

    public void setVgwPorts(List<Integer> vgwPorts_) {
        this._vgwPorts = vgwPorts_;
    }

    public void setVgws(List<VGW> vgws_) {
        this._vgws = vgws_;
    }

    public void setVoip(Boolean isVoip) {
        this._isVoip = isVoip;
    }

    public void setVoipTickets(VoipTickets voipTickets_) {
        this._voipTickets = voipTickets_;
    }
}
