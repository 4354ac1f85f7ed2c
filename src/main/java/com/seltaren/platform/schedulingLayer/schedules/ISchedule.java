/*
 * Contract for a task queue that Scheduler registers, fills through add, runs on each pass and
 * counts with getSize.
 */
package com.seltaren.platform.schedulingLayer.schedules;

import com.seltaren.platform.schedulingLayer.tasks.ITask;

public interface ISchedule {

        public abstract int add(ITask task);

        public abstract void run(SchedulerStatistics schedulerstatistics);

        public abstract void cancelTasks();

        public abstract int getSize();

        public abstract String getLogLabel();
}
