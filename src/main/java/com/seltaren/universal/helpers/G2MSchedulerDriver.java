/*
 * Drives the shared Scheduler from a background thread named "CommLibs". The thread calls the
 * scheduler's run about every 30 ms until cleanup sets the static stop flag, and then cancels the
 * scheduler's pending tasks on that same thread.
 */
package com.seltaren.universal.helpers;

import com.seltaren.foundation.scheduler.Scheduler;

public class G2MSchedulerDriver
{
    /**
     * An interrupt only shortens one pause: the loop keeps going, and only the stop flag ends it.
     */
    private void _sleep(long duration)
    {
        try
        {
            Thread.sleep(duration);
        }
        catch (InterruptedException ex)
        {
            // Do nothing
        }
    }

    /**
     * Pause in milliseconds between two scheduler passes.
     */
    private final static int  _sleepDuration = 30;
    /**
     * The flag is static, so calling run or cleanup on any driver instance changes it for every
     * instance.
     */
    private static volatile boolean _stopped = false;

    public static synchronized boolean isDriverStopped()
    {
        return _stopped;
    }

    private synchronized void setDriverStopped(boolean stopped)
    {
        _stopped = stopped;
    }

    public void cleanup()
    {
        // notifyAll requires holding the scheduler's monitor; it wakes any thread waiting on that
        // object.
        synchronized (Scheduler.getScheduler()) {
            setDriverStopped(true);
            Scheduler.getScheduler().notifyAll();
        }
    }

    public void run()
    {
        // Clearing the flag first lets a driver that was stopped by cleanup be started again.
        setDriverStopped(false);

        Thread th = new Thread("CommLibs") {
            public void run() {
                while (!isDriverStopped()) {
                    Scheduler.getScheduler().run();
                    _sleep(_sleepDuration);
                }
                Scheduler.getScheduler().cancelTasks();
            }
        };

        th.start();
    }
}
