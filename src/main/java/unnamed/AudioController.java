/*
 * Declares an audio controller that is started and stopped, reports the local participant id, its
 * mute state and whether a given participant may speak, and accepts an integer role and attendee
 * commands. Listeners can be registered for per-participant audio state, departures and presence
 * changes.
 */
package unnamed;

public interface AudioController {

    public interface AudioEventListener {
        void onAudioStateChanged(int pid, boolean state);

        void onParticipantLeft(Participant p);
    }

    public interface AudioStateListener {
        void onPresenceChanged(boolean state);

        void notifyPresenceListeners(boolean present);
    }

    void sendAttendeeCommand(int command);

    void removeListener(AudioEventListener listener);

    void removeChangeListener(AudioStateListener listener);

    void stop();

    void setRole(int role);

    boolean isMuted();

    int getMyId();

    boolean canSpeak(int pid);

    void start();

    void addListener(AudioEventListener listener);

    void addChangeListener(AudioStateListener listener);
}
