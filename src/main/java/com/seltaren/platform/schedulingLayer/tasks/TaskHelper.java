/*
 * State machine for one task: eInit to eScheduled to eRunning to eComplete, and eComplete back to
 * eScheduled so a finished task can run again. Any state may move to eCancelled, and nothing
 * leaves eCancelled.
 */
package com.seltaren.platform.schedulingLayer.tasks;

public class TaskHelper {
    public TaskState getState() {
        return _state;
    }

    public boolean isSchedulable() {
        return ( _state == TaskState.eInit ) || ( _state == TaskState.eComplete );
    }

    public int advanceState( TaskState state ) {
        int returnValue;

        // Asking for the current state is a successful no-op; for example, eRunning to eRunning
        // returns 2000.
        if (state == _state)
            returnValue = 2000;
        else if (state == TaskState.eCancelled) {
            _state = TaskState.eCancelled;
            returnValue = 2000;
        }
        else if ((_state == TaskState.eCancelled) && (state == TaskState.eComplete)) {
            returnValue = 2000;
        }
        else if (((_state == TaskState.eInit) && (state == TaskState.eScheduled)) ||
                 ((_state == TaskState.eScheduled) && (state == TaskState.eRunning)) ||
                 ((_state == TaskState.eRunning) && (state == TaskState.eComplete)) ||
                 ((_state == TaskState.eComplete) && (state == TaskState.eScheduled))) {
            _state = state;
            returnValue = 2000;
        }
        else {
            // Any other move, such as eInit straight to eRunning or eCancelled to eScheduled, is
            // refused with 2019 and leaves the state unchanged.
            returnValue = 2019;
        }
        return returnValue;
    }

    public void cancel() {
        advanceState( TaskState.eCancelled );
    }

    private TaskState _state = TaskState.eInit;
}
