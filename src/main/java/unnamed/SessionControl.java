/*
 * Contract for controlling a meeting session: start, stop and end it; query started, paused and
 * sharing state; read the session id, the current SessionRecord, the list of sessions and the auth
 * token; set credentials and the speaker and microphone volume. Five listener types report start,
 * stop, pause and resume actions, stage entry and exit, enable and disable toggles, panel
 * visibility and volume changes, each with an add and a remove method.
 */
package unnamed;

import java.util.List;

public interface SessionControl {

    public interface SessionActionListener {
        void onPause();

        void onResume();

        void onStart();

        void onStop();
    }

    public interface SessionPanelListener {
        void onPanelHidden();

        void onPanelShown();
    }

    public interface SessionStageListener {
        void onStageEntered();

        void onStageExited();
    }

    public interface SessionToggleListener {
        void onDisabled();

        void onEnabled();
    }

    /**
     * Both callbacks carry the new level as a plain int.
     */
    public interface SessionVolumeListener {
        void onMicVolumeChanged(int i);

        void onVolumeChanged(int i);
    }

    AuthTokenInfo getAuthToken();

    void setVolume(int i);

    void addActionListener(SessionActionListener sessionActionListener);

    void addStageListener(SessionStageListener sessionStageListener);

    void addToggleListener(SessionToggleListener sessionToggleListener);

    void addPanelListener(SessionPanelListener sessionPanelListener);

    void addVolumeListener(SessionVolumeListener sessionVolumeListener);

    void setCredentials(String str, String str2);

    String getSessionId();

    void setMicVolume(int i);

    void removeActionListener(SessionActionListener sessionActionListener);

    void removeStageListener(SessionStageListener sessionStageListener);

    void removeToggleListener(SessionToggleListener sessionToggleListener);

    void removePanelListener(SessionPanelListener sessionPanelListener);

    void removeVolumeListener(SessionVolumeListener sessionVolumeListener);

    boolean isStarted();

    List<SessionRecord> getSessions();

    void startSession();

    SessionRecord getSession();

    boolean isPaused();

    void stop();

    boolean isSharing();

    void endSession();
}
