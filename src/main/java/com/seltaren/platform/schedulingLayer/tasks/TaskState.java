/*
 * Five shared instances name the task lifecycle states. TaskState has no fields, so code tells the
 * states apart only by reference identity with ==.
 */
package com.seltaren.platform.schedulingLayer.tasks;

public class TaskState {
    public static final TaskState eInit = new TaskState();
    public static final TaskState eScheduled = new TaskState();
    public static final TaskState eRunning = new TaskState();
    public static final TaskState eComplete = new TaskState();
    public static final TaskState eCancelled = new TaskState();
}
