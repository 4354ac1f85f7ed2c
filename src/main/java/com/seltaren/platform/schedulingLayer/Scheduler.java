/*
 * Routes tasks to registered schedules by kind and runs them. Schedules are kept in a Vector in
 * registration order, and a schedule equal to one already held is not added again. schedule()
 * gives each schedulable task to the first schedule whose kind matches the task's, and run() lets
 * every schedule execute its queue in that same order. cancelTasks marks the queued tasks through
 * each schedule, and cancelSchedules does that and then forgets the schedules.
 */
package com.seltaren.platform.schedulingLayer;

import com.seltaren.foundation.basicLogger.TCLog;
import com.seltaren.platform.schedulingLayer.schedules.CallbackSchedule;
import com.seltaren.platform.schedulingLayer.schedules.ISchedule;
import com.seltaren.platform.schedulingLayer.schedules.PullSchedule;
import com.seltaren.platform.schedulingLayer.schedules.PushSchedule;
import com.seltaren.platform.schedulingLayer.schedules.SchedulerStatistics;
import com.seltaren.platform.schedulingLayer.schedules.TimerSchedule;
import com.seltaren.platform.schedulingLayer.tasks.CallbackTask;
import com.seltaren.platform.schedulingLayer.tasks.ITask;
import com.seltaren.platform.schedulingLayer.tasks.PullTask;
import com.seltaren.platform.schedulingLayer.tasks.PushTask;
import com.seltaren.platform.schedulingLayer.tasks.TimerTask;

import java.util.Vector;

public class Scheduler implements IScheduler {
    private Vector _registered;
    private SchedulerLock _schedulerLock;

    public Scheduler() {
        _registered = new Vector();
        _schedulerLock = new SchedulerLock();
    }

    public boolean hasSchedule(ISchedule schedule) {
        boolean rv = false;
        for (int i = 0, size = _registered.size(); i < size; i++) {
            // The comparison calls the argument's equals, so a null schedule throws
            // NullPointerException.
            if (schedule.equals((ISchedule) _registered.elementAt(i))) {
                rv = true;
                break;
            }
        }
        return rv;
    }

    public int registerSchedule(ISchedule schedule) {
        // Returns 2000 whether the schedule was added or was already present.
        int rv = 2000;

        if (hasSchedule(schedule) == false) {
            _registered.addElement(schedule);
        }
        TCLog.debug("Register schedule " + schedule.getLogLabel() + ", total=" + _registered.size());
        return rv;
    }

    public int schedule(ITask task) {
        int rv = 2000;

        // A task that reports itself not schedulable gets 2019, and no schedule is tried.
        if (task.isSchedulable() == true) {
            int size = _registered.size();
            int i = 0;

            for (i = 0; i < size; i++) {
                ISchedule schedule = (ISchedule) _registered.elementAt(i);

                // Pull, push, timer and callback tasks each match only their own schedule kind;
                // the first match takes the task, and its add result is returned.
                if (((schedule instanceof PullSchedule)     && (task instanceof PullTask))   ||
                    ((schedule instanceof PushSchedule)     && (task instanceof PushTask)) ||
                    ((schedule instanceof TimerSchedule)    && (task instanceof TimerTask)) ||
                    ((schedule instanceof CallbackSchedule) && (task instanceof CallbackTask))) {
                    rv = schedule.add(task);
                    break;
                }
            }

            // break leaves i below size, so i reaching size means nothing matched. For example,
            // with 3 schedules and no match, i ends at 3 and 2008 is returned; with no schedules,
            // i is 0 and size is 0, so 2008 is returned too.
            if (i >= size) {
                TCLog.error("Of " + size + " schedules, no match for task " + task.getTag());
                rv = 2008;
            }
        } else
            rv = 2019;

        return rv;
    }

    public int run(SchedulerStatistics schedulerStats) {
        _runSchedules(schedulerStats);

        // Always returns 2000; failures of individual tasks are only logged inside each schedule.
        return 2000;
    }

    private void _runSchedules(SchedulerStatistics schedulerStats) {
        for (int i = 0, size = _registered.size(); i < size; i++)
            ((ISchedule) _registered.elementAt(i)).run(schedulerStats);
    }

    public SchedulerLock getLock() {
        // Returns the same instance on every call; Scheduler itself never locks on it.
        return _schedulerLock;
    }

    public void cancelTasks() {
        for (int i = 0, size = _registered.size(); i < size; i++)
            ((ISchedule) _registered.elementAt(i)).cancelTasks();
    }

    public void cancelSchedules() {
        // Queued tasks are asked to advance to eCancelled before their schedules are forgotten.
        cancelTasks();
        _registered.removeAllElements();
    }

    public int getNumOfSchedules() {
        return _registered.size();
    }

    public int getNumOfTasks() {
        // Counts the tasks still queued across all schedules by summing each getSize.
        int size = _registered.size();
        int count = 0 ;
        for (int i = 0; i < size; i++)
            count += ((ISchedule) _registered.elementAt(i)).getSize();
        return count ;
    }
}
