/*
 * Accepts only PullTask instances and returns 2022 otherwise; a matching task then passes through
 * Schedule.add's schedulability check.
 */
package com.seltaren.platform.schedulingLayer.schedules;

import com.seltaren.platform.schedulingLayer.tasks.ITask;
import com.seltaren.platform.schedulingLayer.tasks.PullTask;

public class PullSchedule extends Schedule {
    public PullSchedule() {
        setLogLabel("PullSchedule");
    }

    public int add(ITask task) {
        return ((task instanceof PullTask) ? super.add(task) : 2022);
    }
}
