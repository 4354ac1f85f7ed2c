/*
 * Contract that a TaskSchedule uses to queue, drive and reschedule a task through integer states.
 */
package unnamed;

public interface Task
{

    public abstract boolean isRepeating();

    public abstract boolean changeState(int newState);

    public abstract String getDriverName();

    public abstract boolean drive();

    public abstract int getState();

    public abstract boolean isSchedulable();
}
