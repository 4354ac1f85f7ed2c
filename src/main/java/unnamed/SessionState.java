/*
 * Contract for the local user's session state: a role of attendee, panelist or organizer, muted
 * and sharing flags, a title, reset, role-change listeners, and a check for being in the hallway
 * or waiting-room stage.
 */
package unnamed;

public interface SessionState {

    enum SessionRole {
        ATTENDEE,
        PANELIST,
        ORGANIZER
    }

    public interface SessionStateListener {
        void onRoleChanged();
    }

    void reset();

    void addListener(SessionStateListener sessionStateListener);

    void setRole(SessionRole sessionRole);

    void setTitle(String title);

    void setMuted(boolean muted);

    SessionRole getRole();

    void removeListener(SessionStateListener sessionStateListener);

    void setSharing(boolean sharing);

    boolean isMuted();

    boolean isSharing();

    boolean isInHallwayOrWaitingRoom();
}
