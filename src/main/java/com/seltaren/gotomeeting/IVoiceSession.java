/*
 * Declares a voice session that is connected with audio and video flags, muted and disconnected.
 * connect and disconnect report an ErrorCodeBase result, setMuted may throw, and listeners receive
 * connection, mute, echo and quality changes.
 */
package com.seltaren.gotomeeting;

import unnamed.ErrorCodeBase;

public interface IVoiceSession {
    public ErrorCodeBase connect(boolean audio, boolean video);

    public void addListener(VoiceSessionListener vl);

    public void setMuted(boolean mute) throws Exception;

    public ErrorCodeBase disconnect();

    public interface VoiceSessionListener {
        public void onReconnecting();

        public void onEchoModeChanged(int state, int level);

        public void onMuteChanged(boolean muted);

        public void onDisconnected();

        public void onConnectionQualityChanged(int state, int level);

        public void onConnected();
    }
}
