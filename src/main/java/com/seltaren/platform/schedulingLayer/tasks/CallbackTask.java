/*
 * Wraps a callback driver as a one-shot scheduler task. execute runs the driver's callback only
 * while the inherited state is eRunning, and isPersistent is always false.
 */
package com.seltaren.platform.schedulingLayer.tasks;

import com.seltaren.platform.schedulingLayer.ICallbackDriver;

public class CallbackTask extends Task {
    public CallbackTask( ICallbackDriver driver ) {
        super();
        _driver = driver;
    }

    public boolean isPersistent() {
        return false;
    }

    public String getTag() {
        return "CallbackTask::driveCallback";
    }

    public int execute() {
        int returnValue;

        // Result codes are 2019 when the task is not running, 2000 after the callback ran, and
        // 2002 when no driver was given.
        if (getState() != TaskState.eRunning)
            returnValue = 2019;
        else {
            if (_driver != null) {
                _driver.driveCallback();
                returnValue = 2000;
            }
            else {
                returnValue = 2002;
            }
        }
        return returnValue;
    }

    private ICallbackDriver _driver;
}
