/*
 * Runs a callback driver as a scheduled task: an execution while the task is in state 2 calls the
 * driver's driveCallback and reports success, and a null driver is skipped.
 */
package com.seltaren.foundation.scheduler;

import com.seltaren.platform.schedulingLayer.ICallbackDriver;

public class CallbackTask extends Task
{

    private ICallbackDriver listener;

    public CallbackTask(ICallbackDriver listener)
    {
        super(1, "callback");
        this.listener = listener;
    }

    @Override
    protected boolean _execute()
    {
        if(getState() != 2)
            return false;
        if(listener != null)
            listener.driveCallback();
        return true;
    }
}
