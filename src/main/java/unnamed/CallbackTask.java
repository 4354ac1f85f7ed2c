package unnamed;

public class CallbackTask extends BaseTask
{

    private Refreshable listener;

    public CallbackTask(Refreshable listener)
    {
        this.listener = listener;
    }

    @Override
    public boolean isRepeating()
    {
        return false;
    }

    @Override
    public String getDriverName()
    {
        return "CallbackTask::driveCallback";
    }

    /**
     * Works only in state 2. A null listener still counts as success. The task never repeats, so
     * it fires once per accept.
     */
    @Override
    public boolean drive()
    {
        if(getState() != 2)
            return false;
        if(listener != null)
            listener.refresh();
        return true;
    }
}
