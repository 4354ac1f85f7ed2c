/*
 * Base for the concrete tasks: every lifecycle method delegates to a private TaskHelper, which
 * leaves execute, getTag and isPersistent to the subclasses.
 */
package com.seltaren.platform.schedulingLayer.tasks;

public abstract class Task implements ITask {
    public TaskState getState() {
        return _helper.getState();
    }

    public boolean isSchedulable() {
        return _helper.isSchedulable();
    }

    public int advanceState( TaskState state ) {
        return _helper.advanceState( state );
    }

    public void cancel() {
        _helper.cancel();
    }

    /**
     * Each task owns its own helper, so every task starts independently in eInit.
     */
    private TaskHelper _helper = new TaskHelper();
}
