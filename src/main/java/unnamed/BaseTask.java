package unnamed;

public abstract class BaseTask
    implements Task
{
    private int state;

    public BaseTask()
    {
        state = 0;
    }

    @Override
    public int getState()
    {
        return state;
    }

    @Override
    public boolean isSchedulable()
    {
        // Only new (0) or finished (3) tasks can be queued.
        return state == 0 || state == 3;
    }

    // Allowed transitions: 0->1, 1->2, 2->3, 3->1; any state may move to 4,
    // and a request for 3 while in state 4 is accepted without changing the state
    @Override
    public boolean changeState(int newState)
    {
        boolean ret = true;
        // Asking for the current state always succeeds, so repeating changeState(4) returns true.
        if(newState == state)
            return ret;
        if(newState == 4)
            state = 4;
        else
        if(state == 4 && newState == 3);
        else
        if(state == 0 && newState == 1 || state == 1 && newState == 2 || state == 2 && newState == 3 || state == 3 && newState == 1)
            state = newState;
        else
            ret = false;
        return ret;
    }

    /**
     * Same effect as changeState(4).
     */
    public void cancel()
    {
        state = 4;
    }
}
