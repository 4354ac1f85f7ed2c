/*
 * Schedule for timer tasks that skips its whole run until the earliest start time among its timers
 * has passed. _nextRun caches that earliest time: add lowers it, and after each run it is
 * recomputed from the remaining tasks.
 */
package com.seltaren.foundation.scheduler;

import com.seltaren.foundation.timeUtils.TimeProvider;

public final class TimerSchedule extends Schedule {

    /**
     * Long.MAX_VALUE means no pending timer, so run returns at once.
     */
    private long _nextRun = Long.MAX_VALUE;

    public TimerSchedule() {
        // The timer built here only supplies this schedule's type and tag.
        super(new TimerTask(null, 1, true));
    }

    public boolean add(Task task) {

        // A timer already queued (state 1) is not added twice; only its start time is taken.
        boolean queued = task.getState() == 1;
        if (!(task instanceof TimerTask) || (!queued && !_canAdd(task)))
            return false;

        long startTime = ((TimerTask)task).getStartTime();
        // A timer that was never started has start time 0 and is refused; a stopped one has
        // Long.MAX_VALUE and does not lower _nextRun.
        if (startTime <= 0)
            return false;

        synchronized (_tasks) {
            // _nextRun is only ever lowered here, so a timer restarted later than the cached time
            // just causes an early wake-up, after which run recomputes the value.
            if (_nextRun > startTime)
                _nextRun = startTime;
            if (!queued)
                _tasks.addElement(task);
        }

        return true;
    }

    public void run() {
        // check current time vs. timers
        long cTime = TimeProvider.getProvider().getCurrentTime();
        // Uses the same time provider clock that timers use for their start times.
        if (cTime < _nextRun)
            return;

        super.run();

        synchronized (_tasks) {
            _nextRun = Long.MAX_VALUE;
            for (int i=0; i < _tasks.size(); i++) {
                long startTime = ((TimerTask)_tasks.elementAt(i)).getStartTime();
                if (_nextRun > startTime)
                    _nextRun = startTime;
            }
        }
    }
}
