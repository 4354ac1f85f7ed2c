/*
 * Keeps a list of tasks of one type and runs them in list order. add accepts a task of the
 * matching type and moves it to state 1. run executes each task that can run, then drops any task
 * no longer in state 1, and every execution adds to the timing statistics. The list is guarded by
 * synchronizing on it, but tasks execute outside that lock.
 */
package com.seltaren.foundation.scheduler;

import com.seltaren.foundation.basicLogger.Log;

import java.util.Vector;

public class Schedule {

    protected final Vector _tasks = new Vector();
    /**
     * Execution count, total duration and longest duration in ms; the longest is cleared each time
     * getMaxTime reads it.
     */
    private int _exeCount = 0;
    private long _exeTime = 0;
    private long _maxTime = 0;
    /**
     * Task type this schedule accepts, taken from the task given to the constructor, which is not
     * itself queued.
     */
    public final int type;
    public final String tag;
    private final String _logLabel;

    public Schedule(Task task) {
        type = task.type;
        tag = task.tag;
        _logLabel = tag +": ";
    }

    public int getSize() {
        synchronized (_tasks) {
            // drop every task that is no longer in the scheduled state (1)
            for (int i=0; i < _tasks.size();) {
                if (((Task)_tasks.elementAt(i)).getState() == 1) {
                    i++;
                    continue;
                }
                // i is not incremented after a removal, because the element shifted into slot i
                // must be checked next.
                _tasks.removeElementAt(i);
            }
            return _tasks.size();
        }
    }

    public int getExeCount() {
        return _exeCount;
    }

    public long getExeTime() {
        return _exeTime;
    }

    /**
     * Reading resets the maximum, so each call reports the longest execution since the previous
     * call.
     */
    public long getMaxTime() {
        long mt = _maxTime;
        _maxTime = 0;
        return mt;
    }

    public boolean add(Task task) {
        if (!_canAdd(task))
            return false;

        synchronized (_tasks) {
            _tasks.addElement(task);
        }

        return true;
    }

    /**
     * A task is accepted only if its type matches, it is schedulable and its state can move to 1;
     * a type mismatch is rejected without logging.
     */
    protected boolean _canAdd(Task task) {

        if (task.type == type) {
            if (task.isSchedulable() && task.advanceState(1)) {
                return true;
            }
            else {
                Log.error(_logLabel + "unable to schedule task of invalid state");
            }
        }

        return false;
    }

    public void run() {
        Task task = null;
        boolean needsRemoval = false;
        // A task flagged for removal is removed under the lock at the top of the next pass, and
        // exeIndex then stays put because the following task has shifted into its slot.
        for (int exeIndex = 0;;) {
            synchronized (_tasks) {
                if (needsRemoval) {
                    _tasks.removeElement(task);
                }
                if (exeIndex >= _tasks.size())
                    break;
                task = (Task)_tasks.elementAt(exeIndex);
            }
            // A task that cannot run yet is skipped but kept while it is still in state 1.
            if (task.canRun()) {
                _executeTask(task);
            }
            // tasks that left the scheduled state are removed from the list
            needsRemoval = task.getState() != 1;

            if (!needsRemoval) {
                exeIndex++;
            }
        }
    }

    protected boolean _executeTask(Task task) {

        boolean ret = false;
        // Duration covers the move to state 2 and execute together; execute is not called if that
        // move fails.
        long maxTime = System.currentTimeMillis();
        boolean executed = task.advanceState(2) && task.execute();
        maxTime = System.currentTimeMillis() - maxTime;
        if (_maxTime < maxTime)
            _maxTime = maxTime;
        _exeTime += maxTime;
        _exeCount++;
        if (!executed) {
            Log.error(_logLabel +"error executing the task");
        }
        else {
            if (!task.advanceState(3)) {
                Log.error(_logLabel +"task in bad state after execution");
            }
            // Only a persistent, schedulable task is moved back to state 1, which keeps it in the
            // list for later runs.
            if (task.isPersistent() && task.isSchedulable()) {
                ret = task.advanceState(1);
            }
        }
        return ret;
    }

    /**
     * Moves each listed task to state 4 without removing it; getSize or run later drops tasks that
     * are no longer in state 1.
     */
    public void cancelTasks() {
        synchronized (_tasks) {
            for (int exeIndex = 0; exeIndex < _tasks.size(); exeIndex++) {
                ((Task)_tasks.elementAt(exeIndex)).advanceState(4);
            }
        }
    }
}
