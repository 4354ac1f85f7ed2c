/*
 * Contract for a scheduler that registers schedules, routes tasks into them and runs them.
 * Registration, scheduling and running return int status codes. It also exposes a lock object, can
 * cancel queued tasks or drop every schedule, and reports how many schedules and queued tasks it
 * holds.
 */
package com.seltaren.platform.schedulingLayer;

import com.seltaren.platform.schedulingLayer.schedules.ISchedule;
import com.seltaren.platform.schedulingLayer.schedules.SchedulerStatistics;
import com.seltaren.platform.schedulingLayer.tasks.ITask;

public interface IScheduler {
    public abstract boolean hasSchedule(ISchedule schedule);

    public abstract int registerSchedule(ISchedule schedule);

    public abstract int schedule(ITask task);

    public abstract int run(SchedulerStatistics schedulerstatistics);

    public abstract SchedulerLock getLock();

    public abstract void cancelTasks();

    public abstract void cancelSchedules();

    public abstract int getNumOfSchedules();

    public abstract int getNumOfTasks();
}
