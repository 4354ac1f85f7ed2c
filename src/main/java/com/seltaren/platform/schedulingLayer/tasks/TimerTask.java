/*
 * Fires a timer driver's timeout each time at least the period has passed since the last start or
 * firing. start records the current time, marks the task persistent and hands it to the scheduler.
 * Each execute in eRunning checks the elapsed time and fires at most once. stop clears persistence
 * and cancels the state.
 */
package com.seltaren.platform.schedulingLayer.tasks;

import com.seltaren.foundation.timeUtils.ITimeProvider;
import com.seltaren.platform.schedulingLayer.IScheduler;
import com.seltaren.platform.schedulingLayer.ITimerDriver;

public class TimerTask extends Task {
    public TimerTask( ITimerDriver driver, long ms,
                      IScheduler scheduler, ITimeProvider timeProvider ) {
        super();
        _driver = driver;
        _period = ms;
        _stopped = false;

        _scheduler = scheduler;

        _timeProvider = timeProvider;
    }

    public void setPeriod( long ms ) {
        _period = ms;
    }

    public void start() {
        _startTime = _timeProvider.getCurrentTime();
        _stopped = false;
        _isPersistent = true;
        _scheduler.schedule( this );
    }

    /**
     * Setting _stopped makes any later execute skip the timeout. The cancel leaves the state at
     * eCancelled, which TaskHelper never leaves.
     */
    public void stop() {
        _stopped = true;
        _isPersistent = false;
        advanceState( TaskState.eCancelled );
    }

    public boolean isPersistent() {
        return ( _driver != null ) && _isPersistent;
    }

    public String getTag() {
        return "TimerTask::driveTimeout";
    }

    public int execute() {
        int returnValue;
        long currentTime;

        if (getState() != TaskState.eRunning)
            returnValue = 2019;
        else {
            if (_driver != null) {
                // The do-while(false) body runs exactly once, and break skips the rest of it, so
                // the method returns 2000 whether or not the timeout fired.
                do {
                    if (_stopped)
                        break;

                    currentTime = _timeProvider.getCurrentTime();
                    // A start time of zero or less, as it is before start is first called, returns
                    // 2001 without firing.
                    if (_startTime <= 0)
                        return 2001;
                    // Example: with a period of 1000 and a start at 5000, a check at 5600 sees 600
                    // < 1000 and skips; a check at 6000 fires.
                    if ((currentTime - _startTime) < _period)
                        break;

                    _driver.driveTimeout();
                    // The time is read again after the callback, so the next period is measured
                    // from the end of driveTimeout.
                    _startTime = _timeProvider.getCurrentTime();
                }
                while (false);

                returnValue = 2000;
            }
            else {
                returnValue = 2002;
            }
        }
        return returnValue;
    }

    private ITimerDriver _driver;
    private long _startTime;
    private long _period;
    private boolean _stopped;
    private boolean _isPersistent;
    private IScheduler _scheduler;
    private ITimeProvider _timeProvider;
}
