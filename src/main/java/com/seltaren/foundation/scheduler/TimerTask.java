package com.seltaren.foundation.scheduler;

import com.seltaren.foundation.timeUtils.ITimeProvider;
import com.seltaren.foundation.timeUtils.TimeProvider;
import com.seltaren.platform.schedulingLayer.ITimerDriver;

/**
 * Calls its driver after each period; once=true makes it fire a single time.
 */
public class TimerTask extends Task {

    private long _period;
    private final ITimeProvider _timeProvider = TimeProvider.getProvider();
    private long _startTime = 0;
    private boolean _recurring = true;
    private final ITimerDriver _driver;

    public TimerTask(ITimerDriver driver, long period, boolean once) {
        super(0, "timer");
        _driver = driver;
        setPeriod(period, once);
    }

    public void setPeriod(long period, boolean once) {
        _period = period;
        _recurring = !once;
    }

    public void start() {
        // Restarts the countdown from now even if already queued. For example, now 1000 and period
        // 500 give 1500.
        _startTime = _timeProvider.getCurrentTime() + _period;

        // in progress
        int state = getState();
        // State 2 means the timer is running, so it is not queued twice. A queued timer (state 1)
        // is passed on again, so its schedule takes the new start time.
        if (state == 2)
            return;

        Scheduler.getScheduler().schedule(this);
    }

    public void stop() {
        // cancel next activation, does not cancel current one
        _startTime = Long.MAX_VALUE;
    }

    public long getStartTime () {
        return _startTime;
    }

    public boolean isPersistent() {
        return _recurring;
    }

    public boolean canRun() {
        if (!super.canRun()) {
            return false;
        }

        // Due only once the current time reaches the start time.
        return _timeProvider.getCurrentTime() >= _startTime;
    }

    protected boolean _execute() {
        boolean ret = true;

        // never been started
        if (_startTime == 0) {
            ret = false;
        }
        else {
            long ts = _timeProvider.getCurrentTime();
            if (ts >= _startTime) {
    
                _driver.driveTimeout();
    
                // set next activation
                _startTime = ts + _period;
            }
        }

        return ret;
    }
}
