/*
 * Wraps a pull driver as a scheduler task. execute calls drivePull only while the inherited state
 * is eRunning, and returns 2019 if not running, 2000 after pulling, or 2002 without a driver.
 */
package com.seltaren.platform.schedulingLayer.tasks;

import com.seltaren.platform.device.IPullDriver;

public class PullTask extends Task {
    public PullTask( IPullDriver driver ) {
        super();
        _driver = driver;
    }

    /**
     * The task counts as persistent only while a driver exists and that driver reports it can
     * pull.
     */
    public boolean isPersistent() {
        return ( _driver != null ) && _driver.canPull();
    }

    public String getTag() {
        return "PullTask::drivePull";
    }

    public int execute() {
        int returnValue;

        if (getState() != TaskState.eRunning)
            returnValue = 2019;
        else {
            if (_driver != null) {
                _driver.drivePull();
                returnValue = 2000;
            }
            else {
                returnValue = 2002;
            }
        }
        return returnValue;
    }

    private IPullDriver _driver;
}
