/*
 * Contract for a voice audio model. Callers register VoiceModelListener callbacks, drive the
 * connection with connect and disconnect, and change muting through mute, unmute or setMuted. They
 * can also read volume, microphone and speaker levels, mute and connection state, and whether
 * audio is VOIP or PSTN.
 */
package com.seltaren.gotomeeting.models;

public interface IVoiceModel {
    public void addListener(VoiceModelListener listener);
    public void removeListener(VoiceModelListener listener);
    public void setMuted(boolean isMuted);
    public void connect();
    public void disconnect();
    public void mute();
    public void unmute();
    public int getVolume();
    public MuteState getMuteState();
    public boolean isEnabled();
    public ConnectionState getConnectionState();
    public int getMicLevel();
    public int getSpeakerLevel();
    public AudioType getAudioType();
    public void setAudioType(AudioType audioType);

    /**
     * Audio type corresponds to Phone or VOIP audio.
     */
    public enum AudioType {
        VOIP,
        PSTN
    }

    /**
     * Possible states for mute
     */
    public enum MuteState {
        ORGANIZER_MUTED,
        SELF_MUTED,
        UNMUTED
    }

    /**
     * Possible states for voice connection
     */
    public enum ConnectionState {
        CONNECTING,
        CONNECTED,
        DISCONNECTED
    }

    /**
     * Receives voice events. onStateChanged reports connection and mute together, while
     * onMuteChanged reports only the mute flag.
     */
    public interface VoiceModelListener {
        public void onMuteChanged(boolean isMuted);
        public void onStateChanged(boolean isConnected, boolean isMuted);
        public void onJoined();
        public void onConnected();
        public void onDisconnected();
        public void onError();
    }

    public boolean isConnected();
}
