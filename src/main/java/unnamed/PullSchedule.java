/*
 * A TaskSchedule that accepts only PullTask instances and turns down any other task before its
 * state is touched.
 */
package unnamed;

public class PullSchedule extends TaskSchedule
{
    public PullSchedule()
    {
        super("PullSchedule");
    }

    @Override
    public boolean accepts(Task t)
    {
        return !(t instanceof PullTask) ? false : super.accepts(t);
    }
}
