/*
 * A task that calls resume on its Suspendable when driven in state 2, and asks to be rescheduled
 * while the source is still paused.
 */
package unnamed;

public class PushTask extends BaseTask
{
    private Suspendable pushSource;

    public PushTask(Suspendable s)
    {
        pushSource = s;
    }

    @Override
    public boolean isRepeating()
    {
        return pushSource != null && pushSource.isPaused();
    }

    @Override
    public String getDriverName()
    {
        return "PushTask::drivePush";
    }

    @Override
    public boolean drive()
    {
        // Outside state 2 it does nothing and returns false, which TaskSchedule logs as an
        // execution error.
        if(getState() != 2)
            return false;
        if(pushSource != null)
            pushSource.resume();
        return true;
    }
}
