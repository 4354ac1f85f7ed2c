/*
 * Holds the meeting's audio mode, the optional private dial-in text and the filtered list of
 * dial-in phone numbers, and alerts listeners when any of these change. init() loads everything
 * from MeetingModel's audio info. initSharedSettingsMgr() separately subscribes to the
 * "ConfCallOverride" global setting, whose events re-parse the mode and text through
 * newGlobalSettingEvent. Both paths use parseAudioMode, which reports whether the mode moved. The
 * availability checks and isMyCountryDialable read the state that init() leaves behind.
 */
package com.seltaren.universal.models;

import android.text.TextUtils;

import com.seltaren.foundation.utils.ECContainer;
import com.seltaren.sharedlib.shared.ExceptionLogger;
import com.seltaren.sharedlib.sharedsettings.ISharedSettingsListener;
import com.seltaren.universal.helpers.MCSConnector;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.miscellaneous.SharedSettingsMgrSingleton;
import com.seltaren.universal.networking.rest.IAudioInfo;
import com.seltaren.universal.networking.rest.meeting.audio.PhoneNumber;
import com.seltaren.universal.util.ListenersManager;
import com.seltaren.universal.util.NetworkInformation;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class AudioModel.
 */
public class AudioModel implements IAudioModel, ISharedSettingsListener {

    /**
     * G2M constants
     */
    public static final String G2M_MODE_VOIP = "VoIP";
    public static final String G2M_MODE_PSTN = "PSTN";

    /**
     * Matched case-insensitively by parseAudioMode; this value maps to the custom mode.
     */
    public static final String G2M_MODE_PRIVATE = "Private";
    public static final String G2M_MODE_VOIP_HYBRID = "Hybrid";
    public static final String G2M_CONF_CALL_OVERRIDE = "ConfCallOverride";

    private static AudioModel _audioModel;

    /**
     * Stays eNone until init() or a setting event supplies a recognised mode.
     */
    private AudioMode _audioMode = AudioMode.eNone;
    private String _customInfo;
    private String _dialerPhoneNumber;

    private PhoneNumber _defaultNumber;
    private List<PhoneNumber> _phoneNumbers;

    private final ListenersManager<Listener> _listenersManager = new ListenersManager<Listener>();

    private AudioModel() {

    }

    /**
     * Listeners get no details and must re-read the getters.
     */
    private void alertListeners() {
        synchronized (_listenersManager) {
            for (Listener listener : _listenersManager) {
                if (listener != null) {
                    listener.changed();
                }
            }
        }
    }

    /**
     * Gets the single instance of AudioModel.
     *
     * @return single instance of AudioModel
     */
    public synchronized static AudioModel getInstance() {
        if (_audioModel == null) {
            _audioModel = new AudioModel();
        }
        return _audioModel;
    }

    // Returns true if the audio mode has changed
    private boolean parseAudioMode(String aInitialMode) {
        // Any unrecognised text yields eNone. For example, with eVoip current, "hybrid" gives
        // eHybrid and returns true, while "VOIP" returns false.
        AudioMode current = _audioMode;
        if (aInitialMode.compareToIgnoreCase(G2M_MODE_VOIP) == 0) {
            _audioMode = AudioMode.eVoip;
        } else if (aInitialMode.compareToIgnoreCase(G2M_MODE_PSTN) == 0) {
            _audioMode = AudioMode.ePstn;
        } else if (aInitialMode.compareToIgnoreCase(G2M_MODE_PRIVATE) == 0) {
            _audioMode = AudioMode.eCustom;
        } else if (aInitialMode.compareToIgnoreCase(G2M_MODE_VOIP_HYBRID) == 0) {
            _audioMode = AudioMode.eHybrid;
        } else {
            _audioMode = AudioMode.eNone;
        }
        return current != _audioMode;
    }

    /**
     * Only the shared-setting subscription is removed, and only while a session exists; mode,
     * numbers and listeners stay as they are.
     */
    public void dispose() {
        Log.debug("AudioInfo.dispose()");
        if (MCSConnector.getInstance().sessionExists()) {
            SharedSettingsMgrSingleton.getInstance().removeListener(G2M_CONF_CALL_OVERRIDE);
        }
    }

    public AudioMode getAudioMode() {
        return _audioMode;
    }

    public String getCustomInfo() {
        return _customInfo;
    }

    public PhoneNumber getDefaultPhoneNumber() {
        return _defaultNumber;
    }

    public String getDialerPhoneNumber() {
        // Falls back to the default number and caches it until init() clears it or
        // setDialerPhoneNumber replaces it.
        if (_dialerPhoneNumber == null && _defaultNumber != null) {
            _dialerPhoneNumber = _defaultNumber.getNumber();
        }
        return _dialerPhoneNumber;
    }

    public List<PhoneNumber> getPhoneNumbers() {
        return _phoneNumbers;
    }

    public void init() {
        // parseAudioMode overwrites this, so only real changes in mode, private text or default
        // number alert listeners.
        boolean changed = true;

        IAudioInfo audioInfo = MeetingModel.getInstance().getAudioInfo();

        String supportedModes = audioInfo.getSupportedModes();
        PhoneNumber old_number = _defaultNumber;
        // Clearing both first means a default survives only if the new number list supplies one.
        _defaultNumber = null;
        _dialerPhoneNumber = null;

        // With no supported modes nothing is parsed and no listener is alerted, even though the
        // default and dialer numbers were just cleared.
        if (!TextUtils.isEmpty(supportedModes)) {
            changed = parseAudioMode(audioInfo.getInitialMode());
            if (_audioMode == AudioMode.eCustom) {
                String info = audioInfo.getPrivateMessage();
                changed = changed || _customInfo == null || info.compareTo(_customInfo) != 0;
                _customInfo = info;
            }
            Log.debug("AudioInfo() supportedModes: " + supportedModes + " AudioMode " + _audioMode);
            // This is an exact, case-sensitive comparison: only when "Private" is the sole
            // supported mode is the number rebuild skipped, and then the previous list stays.
            if (!supportedModes.equals(G2M_MODE_PRIVATE)) {
                _phoneNumbers = new ArrayList<PhoneNumber>();
                List<PhoneNumber> numbers = audioInfo.getPhoneNumbers();
                // Toll free numbers are kept only for the current network country
                String geo = NetworkInformation.getInstance().getNetworkCountryCode();
                String countryName = NetworkInformation.getInstance().getNetworkCountryName();
                for (PhoneNumber p : numbers) {
                    // A toll-free number is kept only if its country code equals the network
                    // country code or name. For example, on a "US" network a toll-free "DE" number
                    // is dropped, while a non-toll-free one is kept.
                    if (p.isTollFree() == false || geo.equalsIgnoreCase(p.getCountryCode())
                            || countryName.equalsIgnoreCase(p.getCountryCode())) {
                        _phoneNumbers.add(p);
                    }
                }
                // There is no break, so among several flagged defaults the last one wins; with
                // none flagged, the first kept number is used.
                for (PhoneNumber pn : _phoneNumbers) {
                    if (pn.isDefault()) {
                        _defaultNumber = pn;
                    }
                }
                if (_defaultNumber == null && !_phoneNumbers.isEmpty()) {
                    _defaultNumber = _phoneNumbers.get(0);
                }
                // With mode and text unchanged, a change is still reported when the default's
                // number differs or a default appears or vanishes. For example, an old "555" and a
                // new "555" count as no change.
                if (changed == false) {
                    if (_defaultNumber != null) {
                        if (old_number == null ||
                                _defaultNumber.getNumber().compareTo(old_number.getNumber()) != 0) {
                            changed = true;
                        }
                    } else if (old_number != null) {
                        changed = true;
                    }
                }
            }
            if (changed) {
                alertListeners();
            }
        }
    }

    public void initSharedSettingsMgr() {
        SharedSettingsMgrSingleton.getInstance().addListener(G2M_CONF_CALL_OVERRIDE, this);
    }

    public boolean isCustom() {
        return _audioMode == AudioMode.eCustom;
    }

    public boolean isHybrid() {
        return _audioMode == AudioMode.eHybrid;
    }

    public boolean isMyCountryDialable() {
        String geo = NetworkInformation.getInstance().getNetworkCountryCode();
        String countryName = NetworkInformation.getInstance().getNetworkCountryName();
        boolean toRet = false;
        // Relies on init() having built _phoneNumbers.
        for (PhoneNumber p : _phoneNumbers) {
            if (geo.equalsIgnoreCase(p.getCountryCode()) ||
                    countryName.equalsIgnoreCase(p.getCountryCode())) {
                toRet = true;
                break;
            }
        }
        if (toRet == false) {
            // Without a local match, a meeting with exactly one number that is also the default
            // still counts as dialable.
            toRet = _phoneNumbers.size() == 1 && _defaultNumber != null;

        }
        return toRet;
    }

    public void newGlobalSettingEvent(String aSettingName, ECContainer aSettingsContainer) {
        boolean changed = true;
        try {
            // Any exception in this block is only logged, so no alert follows it.
            changed = parseAudioMode(aSettingsContainer.getString("initialMode"));
            if (_audioMode == AudioMode.eCustom) {
                String info = null;
                try {
                    // Webinars use aPrivateMessage
                    if (MeetingModel.getInstance().isWebinar()) {
                        info = aSettingsContainer.getString("aPrivateMessage");
                    } else {
                        info = aSettingsContainer.getString("privateMessage");
                    }
                } catch (Exception e) {
                    // A missing message key clears the text and forces a change. That true value
                    // short-circuits the comparison below, so the null is never dereferenced.
                    info = null;
                    changed = true;
                }
                changed = changed || _customInfo == null || info.compareTo(_customInfo) != 0;
                _customInfo = info;
            }
            if (changed) {
                alertListeners();
            }
        } catch (Exception aException) {
            ExceptionLogger.log("AudioInfo.newGlobalSettingEvent()", aException);
        }
    }

    public void newSettingEvent(String name, int participantID, ECContainer container) {
        // Only the global form of this setting is subscribed, so per-participant events are logged
        // and otherwise ignored.
        Log.error("Unexpected: " + G2M_CONF_CALL_OVERRIDE + " is not a participant setting");
    }

    public boolean pstnAvailable() {
        // Hybrid counts as both PSTN and VoIP capable, matching voipAvailable.
        return _audioMode == AudioMode.eHybrid || _audioMode == AudioMode.ePstn;
    }

    public void registerListener(Listener listener) {
        _listenersManager.registerListener(listener);
    }

    public void setDefaultPhoneNumber(PhoneNumber aPhoneNumber) {
        _defaultNumber = aPhoneNumber;
    }

    public void setDialerPhoneNumber(String aNumber) {
        _dialerPhoneNumber = aNumber;
    }

    public void sharedSettingsEnabled() {
        // intentionally left blank
    }

    public void unregisterListener(Listener listener) {
        _listenersManager.unregisterListener(listener);
    }

    public boolean voipAvailable() {
        return _audioMode == AudioMode.eHybrid || _audioMode == AudioMode.eVoip;
    }
}
