/*
 * Wraps a push driver as a scheduler task. execute calls drivePush only while the inherited state
 * is eRunning, and returns 2019 if not running, 2000 after pushing, or 2002 without a driver.
 */
package com.seltaren.platform.schedulingLayer.tasks;

import com.seltaren.platform.device.IPushDriver;

public class PushTask extends Task {
    public PushTask( IPushDriver driver ) {
        super();
        _driver = driver;
    }

    /**
     * The task counts as persistent only while a driver exists and that driver reports it can
     * push.
     */
    public boolean isPersistent() {
        return ( _driver != null ) && _driver.canPush();
    }

    public String getTag() {
        return "PushTask::drivePush";
    }

    public int execute() {
        int returnValue;

        if (getState() != TaskState.eRunning)
            returnValue = 2019;
        else {
            if (_driver != null) {
                _driver.drivePush();
                returnValue = 2000;
            }
            else {
                returnValue = 2002;
            }
        }
        return returnValue;
    }

    private IPushDriver _driver;
}
