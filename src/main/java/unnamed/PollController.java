/*
 * Tracks a single current Poll and a PollState starting at ePollNone. Setters let callers install
 * a poll or force a state, and the status callbacks move the state as polls open, update, refresh
 * and close.
 */
package unnamed;

/**
 * Process-wide singleton holding the current poll and its state. The state only follows
 * WebinarPollService status callbacks once start has been called.
 */
public class PollController implements PollModel, WebinarCallbacks.StatusItem {
    private PollState state = PollState.ePollNone;
    private Poll poll;
    private static PollModel instance;

    private PollController(){}

    public static synchronized PollModel getInstance()
    {
        if (null == instance)
        {
            instance = new PollController();
        }
        return instance;
    }

    @Override
    public void start() {
        WebinarPollService.getInstance().onStatus(this);
    }

    @Override
    public void setState(PollState state) {
        this.state = state;
    }
    
    @Override
    public void setPoll(Poll poll) {
        this.poll = poll;
    }


    /**
     * Answered, Open and Result count as active; None, Close and Hide do not.
     */
    @Override
    public boolean isActive() {

        boolean isActive =
            state.equals(PollState.ePollAnswered) ||
            state.equals(PollState.ePollOpen) ||
            state.equals(PollState.ePollResult);

        return isActive;
    }

    @Override
    public PollState getState() {
        return state;
    }

    @Override
    public Poll getPoll() {
        return poll;
    }
    
    @Override
    public void onOpen()
    {
        state = PollState.ePollOpen;
    }
    /**
     * Closing also drops the current poll, so getPoll returns null until setPoll is called again.
     */
    @Override
    public void onClose()
    {
        state = PollState.ePollClose;

        if (poll != null)
            poll = null;
    }
    @Override
    public void onUpdate()
    {
        state = PollState.ePollResult;
    }
    @Override
    public void onRefresh()
    {
        state = PollState.ePollHide;
    }
    
    /**
     * Returns to ePollNone and deregisters this object from WebinarPollService; the current poll
     * is not cleared.
     */
    @Override
    public void reset()
    {
        state = PollState.ePollNone;
        WebinarPollService.getInstance().onRemove(this);
    }

}
