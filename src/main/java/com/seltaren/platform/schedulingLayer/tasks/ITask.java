/*
 * Contract a scheduler uses to follow a task's lifecycle state, cancel and run it, label it, and
 * decide whether to keep it.
 */
package com.seltaren.platform.schedulingLayer.tasks;

public interface ITask {
    public TaskState getState();
    public boolean isSchedulable();
    public int advanceState( TaskState state );
    public void cancel();
    public int execute();
    public String getTag();
    public boolean isPersistent();
}
