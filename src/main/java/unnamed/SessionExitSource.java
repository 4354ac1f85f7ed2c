/*
 * Holds why a session ended, as one of six SessionExitReason values, plus a silent flag, each with
 * a setter and a getter.
 */
package unnamed;

public interface SessionExitSource {

    enum SessionExitReason {
        SESSION_SHUTDOWN,
        LOST_CONNECTION,
        DISMISSED,
        LEFT,
        ENDED_FOR_ALL,
        RECONNECTION_FAILED
    }

    SessionExitReason getReason();

    void setReason(SessionExitReason sessionExitReason);

    void setSilent(boolean silent);

    boolean isSilent();
}
