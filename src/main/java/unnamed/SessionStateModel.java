/*
 * Singleton that implements SessionState with plain fields. Only role changes are announced, to a
 * listener list that is created on the first addListener. reset clears every field except that
 * list, and the stage check reads the application's current MeetingStage rather than stored state.
 */
package unnamed;

import com.seltaren.android.gotomeeting.G2MApplication;

import java.util.Iterator;

public class SessionStateModel implements SessionState {
    private static SessionState instance = null;

    /**
     * Null until the first addListener; setRole and removeListener check for null before using it.
     */
    private ListenerList<SessionStateListener> listeners;
    private boolean muted;
    private boolean sharing;
    private SessionRole role;
    private String title;
    private ProfileInfo presenter;

    private SessionStateModel() {
    }

    public static synchronized SessionState getInstance() {
        if (instance == null) {
            instance = new SessionStateModel();
        }
        return instance;
    }

    @Override // unnamed.SessionState
    public void reset() {
        sharing = false;
        title = null;
        role = null;
        muted = false;
        presenter = null;
    }

    @Override // unnamed.SessionState
    public void addListener(SessionStateListener listener) {
        if (listeners == null) {
            listeners = new ListenerList<>();
        }
        listeners.add(listener);
    }

    /**
     * Notifies only when the new role differs by reference, so setting the same role twice
     * notifies once. reset sets role to null without notifying, so setRole(ORGANIZER) after a
     * reset notifies even if ORGANIZER was the earlier role.
     */
    @Override // unnamed.SessionState
    public void setRole(SessionRole r) {
        if (this.role != r) {
            this.role = r;
            if (listeners != null) {
                synchronized (listeners) {
                    Iterator it = listeners.iterator();
                    while (it.hasNext()) {
                        SessionStateListener listener = (SessionStateListener) it.next();
                        if (listener != null) {
                            listener.onRoleChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * The title, muted and sharing setters only store their values; no listener is told.
     */
    @Override // unnamed.SessionState
    public void setTitle(String title) {
        this.title = title;
    }

    @Override // unnamed.SessionState
    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    @Override // unnamed.SessionState
    public SessionRole getRole() {
        return this.role;
    }

    @Override // unnamed.SessionState
    public void removeListener(SessionStateListener listener) {
        if (this.listeners != null) {
            this.listeners.removeListener(listener);
        }
    }

    @Override // unnamed.SessionState
    public void setSharing(boolean sharing) {
        this.sharing = sharing;
    }


    @Override // unnamed.SessionState
    public boolean isMuted() {
        return this.muted;
    }

    @Override // unnamed.SessionState
    public boolean isSharing() {
        return this.sharing;
    }

    /**
     * True when the current stage equals Hallway or WaitingRoom, reached as constants through s. s
     * must be non-null, or s.equals throws NullPointerException.
     */
    @Override // unnamed.SessionState
    public boolean isInHallwayOrWaitingRoom() {
        G2MApplication.MeetingStage s = G2MApplication.MeetingStage.getCurrent();
        if (s.equals(s.Hallway)) {
            return true;
        }
        return s.equals(s.WaitingRoom);
    }
}
