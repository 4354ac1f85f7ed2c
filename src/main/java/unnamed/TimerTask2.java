/*
 * A timer task that calls its owner's onTimeout once at least delay milliseconds have passed since
 * start or since the last firing, measured with the system clock. start records the time and
 * queues the task on the scheduler. Each pass then drives the task, and it re-queues itself while
 * active. A non-repeating timer clears active when it fires and so is not rescheduled; stop
 * cancels the task to state 4.
 */
package unnamed;

public class TimerTask2 extends BaseTask
{
    private Clock clock = SystemClock.getInstance();

    private PacketListener owner;
    private long delay;
    private long lastTickMillis = 0L;
    private ScheduleContainer scheduler;
    private boolean active = true;
    private boolean repeats = false;
    private boolean stopped = false;

    public TimerTask2(PacketListener owner, long delay, ScheduleContainer scheduler)
    {
        this.owner = owner;
        this.delay = delay;
        this.scheduler = scheduler;
    }

    public void reset(long delay, boolean repeats)
    {
        this.delay = delay;
        this.repeats = repeats;
    }

    public void start()
    {
        lastTickMillis = clock.now();
        stopped = false;
        active = true;
        scheduler.accepts(this);
    }

    public void stop()
    {
        stopped = true;
        active = false;
        // State 4 is accepted from any state, so a queued timer is dropped by the next dispatch.
        changeState(4);
    }

    @Override
    public boolean isRepeating()
    {
        return owner != null && active;
    }

    @Override
    public String getDriverName()
    {
        return "TimerTask::driveTimeout";
    }

    @Override
    public boolean drive()
    {
        boolean ok = false;
        if(getState() != 2)
            return ok;
        if(owner == null)
            return ok;
        if(stopped)
            return true;
        // lastTickMillis stays 0 until start runs, so a task driven without a start returns false.
        if(lastTickMillis == 0L)
            return ok;
        long millis = clock.now();
        // Example: with delay 500 and a start at 1000, nothing fires at 1300 and the task stays
        // queued. At 1500 it fires, and the next interval counts from 1500.
        if(millis - lastTickMillis < delay)
        {
            ok = true;
        } else
        {
            lastTickMillis = millis;
            owner.onTimeout();
            // the timer stays active only while the flag is unset
            ok = !repeats;
            active = ok;
            ok = true;
        }
        return ok;
    }
}
