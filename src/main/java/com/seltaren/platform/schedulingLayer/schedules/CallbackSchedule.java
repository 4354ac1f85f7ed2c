/*
 * Accepts only CallbackTask instances and returns 2022 for any other task; a matching task still
 * goes through Schedule.add's schedulability check.
 */
package com.seltaren.platform.schedulingLayer.schedules;

import com.seltaren.platform.schedulingLayer.tasks.CallbackTask;
import com.seltaren.platform.schedulingLayer.tasks.ITask;

public class CallbackSchedule extends Schedule {
    public CallbackSchedule() {
        setLogLabel("CallbackSchedule");
    }

    public int add(ITask task) {
        return ( (task instanceof CallbackTask) ? super.add(task) : 2022) ;
    }
}
