/*
 * Contract for telephone-based audio: connect and disconnect, reset, set a dial code, read dial-in
 * numbers, PIN and access code, query the enabled, connected, muted and ringing states and the
 * AudioMode, and register callbacks that are told of changes.
 */
package unnamed;

import com.seltaren.universal.networking.rest.meeting.audio.PhoneNumber;

import java.util.List;

public interface PhoneAudioSource {

    public interface PhoneAudioCallback {
        void onChanged();
    }

    void addCallback(PhoneAudioCallback phoneAudioCallback);

    void setDialCode(String dialCode);

    void reset();

    void removeCallback(PhoneAudioCallback phoneAudioCallback);

    void connect();

    void disconnect();

    public enum AudioMode {
        eNone,
        eHybrid,
        ePstn,
        eVoip,
        eCustom
    }

    boolean isEnabled();

    AudioMode getMode();

    PhoneNumber getPhoneNumber();

    List<PhoneNumber> getPhoneNumbers();

    String getPin();

    String getAccessCode();

    boolean isConnected();

    boolean isMuted();

    boolean isRinging();
}
