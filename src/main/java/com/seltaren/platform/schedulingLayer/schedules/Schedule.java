package com.seltaren.platform.schedulingLayer.schedules;

import com.seltaren.foundation.basicLogger.TCLog;
import com.seltaren.platform.schedulingLayer.tasks.ITask;
import com.seltaren.platform.schedulingLayer.tasks.TaskState;

import java.util.Vector;

/**
 * FIFO task queue; each run handles only the tasks present when that run starts.
 */
public abstract class Schedule implements ISchedule {
    private String _logLabel;
    private Vector _tasks;

    public Schedule() {
        _logLabel = "Schedule";
        _tasks = new Vector();
    }

    public int getSize() {
        return _tasks.size();
    }

    public int add(ITask task) {
          int rv = 2000 ;

          //
          // The scheduler already rejects tasks that are not schedulable before
          // calling this object.
          //
          if (task.isSchedulable() == true)
               rv = _add(task);
          else
             rv = 2019 ;

          return rv;
    }

    private int _add(ITask task) {
        int rv = 2000 ;

        // Add the task to the list of tasks to be scheduled and change its state to reflect this.
        _tasks.addElement(task) ;
        // The task is queued before its state changes, so it stays queued even if advanceState
        // reports a failure code, which is returned.
        rv = task.advanceState(TaskState.eScheduled) ;

        return rv;
    }

    public void run(SchedulerStatistics schedulerStats) {
        if (_tasks.size() != 0)
            _executeTasks(schedulerStats);
    }

    private void _executeTasks(SchedulerStatistics schedulerStats) {
        // The count is fixed here, so persistent tasks re-added during this pass wait for the next
        // run. Example: 3 queued, 1 persistent leaves 1 queued afterwards.
        int size = _tasks.size();
        int taskCount = 0;

        for (int i = 0; i < size; i++) {
            // Always takes the head; re-added tasks go to the tail, beyond the captured count.
            ITask task = (ITask) _tasks.elementAt(0);

            // Remove the task from the list and execute it if its state is eScheduled. If
            // its state is anything else, don't execute it. Just let it go away.
            _tasks.removeElementAt(0);
            // Tasks in any other state, such as cancelled ones, are dropped unrun and not counted.
            if (task.getState() == TaskState.eScheduled) {
                _executeTask(task);
                taskCount++;
            }
        }
        // Statistics are optional; null skips counting.
        if (schedulerStats != null)
            schedulerStats.incrementRanTaskCount(taskCount);
    }

    private void _executeTask(ITask task) {
        int rv;

        // Advance the state of the task to eRunning and then execute the task. If the
        // task returns with a bad status, just record that fact.
        task.advanceState(TaskState.eRunning) ;
        // A failed execute is only logged; the task still advances to eComplete.
        if ((rv = task.execute()) != 2000)
            TCLog.error(getLogLabel() + "._executeTask(): error executing the task") ;

        // Advance the state of the task and validate that it goes o.k. If it returns with a bad
        // status just record that fact.
        rv = task.advanceState(TaskState.eComplete) ;
        if (rv != 2000)
            TCLog.error(getLogLabel() + "._executeTask(): task in bad state after execution");

        // If it turns out the task is persistent and it's still schedulable then just send
        // it back through the scheduling process to schedule it once again.
        if (task.isPersistent() && task.isSchedulable()) {
            // add is the subclass override, so the task type is checked again on every reschedule.
            if ((rv = add(task)) != 2000)
                TCLog.error(getLogLabel() + "_executeTask(): failed to reschedule task");
        }

    }

    public String getLogLabel() {
        return _logLabel;
    }

    protected void setLogLabel(String logLabel) {
        _logLabel = logLabel;
    }

    /**
     * Only the state changes here; cancelled tasks stay queued until the next run drops them.
     */
    public void cancelTasks() {
        int size = _tasks.size();
        for (int i = 0; i < size; i++)
            ((ITask) _tasks.elementAt(i)).advanceState(TaskState.eCancelled);
    }
}
