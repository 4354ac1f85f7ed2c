package com.seltaren.foundation.scheduler;

/**
 * A unit of work for the Scheduler. The type selects the schedule that runs it.
 * States: 0 new, 1 scheduled, 2 running, 3 done, 4 cancelled.
 */
public abstract class Task {

    public final int type;
    public final String tag;
    private int _state = 0;

    public Task(int type, String tag) {
        this.type = type;
        this.tag = tag;
    }

    public int getState() {
        return _state;
    }

    /**
     * Only new or finished tasks can be queued.
     */
    public boolean isSchedulable() {
        return _state == 0 || _state == 3;
    }

    /**
     * Allowed: 0->1, 1->2, 2->3, 3->1, and any state to 4. Asking for the
     * current state, or for 3 while cancelled, succeeds without a change.
     */
    public boolean advanceState(int state) {
        if (state == _state || state == 4 || (_state == 4 && state == 3)) {
            if (state == 4)
                _state = 4;
            return true;
        }
        if ((_state == 0 && state == 1) || (_state == 1 && state == 2)
                || (_state == 2 && state == 3) || (_state == 3 && state == 1)) {
            _state = state;
            return true;
        }
        return false;
    }

    /**
     * A cancelled task is dropped by its schedule and can't be queued again.
     */
    public void cancel() {
        advanceState(4);
    }

    public boolean canRun() {
        return _state == 1;
    }

    public boolean isPersistent() {
        return false;
    }

    /**
     * Runs the task; called by the schedule once the task is running.
     */
    public boolean execute() {
        return _state == 2 && _execute();
    }

    protected abstract boolean _execute();
}
