/*
 * A TaskSchedule that accepts only PushTask instances and turns down any other task before its
 * state is touched.
 */
package unnamed;

public class PushSchedule extends TaskSchedule
{
    public PushSchedule()
    {
        super("PushSchedule");
    }

    @Override
    public boolean accepts(Task t)
    {
        return !(t instanceof PushTask) ? false : super.accepts(t);
    }
}
