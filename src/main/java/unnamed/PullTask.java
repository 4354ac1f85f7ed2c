/*
 * A task that calls prepare on its Pollable when driven in state 2, and asks to be rescheduled
 * while the source reports isReady.
 */
package unnamed;

public class PullTask extends BaseTask
{
    private Pollable pullSource;

    public PullTask(Pollable p)
    {
        pullSource = p;
    }

    @Override
    public boolean isRepeating()
    {
        return pullSource != null && pullSource.isReady();
    }

    @Override
    public String getDriverName()
    {
        return "PullTask::drivePull";
    }

    @Override
    public boolean drive()
    {
        // Outside state 2 it does nothing and returns false, which TaskSchedule logs as an
        // execution error.
        if(getState() != 2)
            return false;
        if(pullSource != null)
            pullSource.prepare();
        return true;
    }
}
