/*
 * Accepts only TimerTask instances and returns 2022 for any other task; a matching task still goes
 * through Schedule.add's schedulability check.
 */
package com.seltaren.platform.schedulingLayer.schedules;

import com.seltaren.platform.schedulingLayer.tasks.ITask;
import com.seltaren.platform.schedulingLayer.tasks.TimerTask;

public class TimerSchedule extends Schedule {
    public TimerSchedule() {
        setLogLabel("TimerSchedule");
    }

    public int add(ITask task) {
        return ((task instanceof TimerTask) ? super.add(task) : 2022);
    }
}
