package com.seltaren.universal.models;

import com.seltaren.universal.networking.rest.meeting.audio.PhoneNumber;

import java.util.List;

/**
 * Meeting audio configuration. Listeners learn only that something changed, so they must re-read
 * the values they need.
 */
public interface IAudioModel
{
    // Begins listening for AudioSettings updates
    void init();

    // Disconnects AudioSettings listener
    void dispose();

    // True if the user's country can be dialed
    boolean isMyCountryDialable();

    // Returns mode of meeting's audio
    AudioMode getAudioMode();

    // True if audio mode is Custom
    boolean isCustom();

    // Returns custom info
    String getCustomInfo();

    // True if audio mode is Hybrid
    boolean isHybrid();

    // True if audio mode contains any PSTN phone numbers
    boolean pstnAvailable();

    // True if audio mode is VoIP
    boolean voipAvailable();

    // Returns available PSTN phone numbers
    List<PhoneNumber> getPhoneNumbers();

    // Returns default PSTN phone number
    PhoneNumber getDefaultPhoneNumber();

    // Set default phone number to number provided
    void setDefaultPhoneNumber(PhoneNumber defaultPhoneNumber);

    // Returns saved phone number for dialer
    String getDialerPhoneNumber();

    // Set up the shared settings manager for audio settings
    void initSharedSettingsMgr();

    // Register a Listener
    void registerListener(Listener listener);

    // Unregister a Listener
    void unregisterListener(Listener listener);

    /**
     * Carries no details; the receiver re-queries the model.
     */
    interface Listener
    {
        // Called when the audio model changes
        void changed();
    }

    /**
     * Each mode carries a fixed name returned by getName; for example, ePstn gives "PSTN" and
     * eVoip gives "VOIP".
     */
    enum AudioMode
    {
        eNone("None"),
        eHybrid("Hybrid"),
        ePstn("PSTN"),
        eVoip("VOIP"),
        eCustom("Custom");

        private String _name;

        private AudioMode(String name)
        {
            _name = name;
        }

        public String getName()
        {
            return _name;
        }
    }

    // Save phone number for dialer
    void setDialerPhoneNumber(String phoneNumber);
}
