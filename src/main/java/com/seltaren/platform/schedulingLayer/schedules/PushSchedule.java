/*
 * Accepts only PushTask instances and returns 2022 otherwise; a matching task then passes through
 * Schedule.add's schedulability check.
 */
package com.seltaren.platform.schedulingLayer.schedules;

import com.seltaren.platform.schedulingLayer.tasks.ITask;
import com.seltaren.platform.schedulingLayer.tasks.PushTask;

public class PushSchedule extends Schedule {
    public PushSchedule() {
        setLogLabel("PushSchedule");
    }

    public int add(ITask task) {
        return ( (task instanceof PushTask) ? super.add(task) : 2022);
    }
}
