/*
 * A TaskSchedule that accepts only TimerTask2 instances and turns down any other task before its
 * state is touched.
 */
package unnamed;

public class TimerSchedule extends TaskSchedule
{
    public TimerSchedule()
    {
        super("TimerSchedule");
    }

    @Override
    public boolean accepts(Task t)
    {
        return !(t instanceof TimerTask2) ? false : super.accepts(t);
    }
}
