/*
 * Keeps the single exit reason for the session, starting at LEFT, plus a boolean flag, both in one
 * lazily created instance.
 */
package unnamed;

public class ConferenceStatusStore implements SessionExitSource
{
    private SessionExitReason reason = null;
    private boolean flag;
    private static SessionExitSource instance = null;

    private ConferenceStatusStore()
    {
        reason = SessionExitReason.LEFT;
    }

    /**
     * The class lock makes creation happen once, even with concurrent first calls; the getters and
     * setters themselves do not lock.
     */
    public synchronized static SessionExitSource getInstance()
    {
        if (instance == null)
            instance = new ConferenceStatusStore();
        return instance;

    }

    @Override
    public SessionExitReason getReason()
    {
        return reason;
    }

    // a session shutdown does not replace an end for all
    @Override
    public void setReason(SessionExitReason in_status)
    {
        if (in_status == SessionExitSource.SessionExitReason.SESSION_SHUTDOWN && reason == SessionExitSource.SessionExitReason.ENDED_FOR_ALL)
        {
            return;
        }
        reason = in_status;
    }

    @Override
    public void setFlag(boolean flag)
    {
        this.flag = flag;
    }

    @Override
    public boolean isFlag()
    {
        return flag;
    }
}
