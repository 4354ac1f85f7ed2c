/*
 * Queues tasks and runs them in passes. accepts moves a schedulable task to state 1 and appends
 * it. dispatch drains the tasks queued at the start of the pass and runs each one still in state
 * 1: it moves the task to 2, drives it, moves it to 3 and re-queues it if it repeats. flush moves
 * queued tasks to state 4 without removing them, so the next dispatch drops them.
 */
package unnamed;

import java.util.Vector;

public abstract class TaskSchedule
    implements Schedule
{
    private Vector tasks = new Vector();
    private String label;

    public TaskSchedule(String tag)
    {
        // The label prefixes every log message and is what getName returns.
        label = tag + ": ";
    }

    @Override
    public boolean accepts(Task t)
    {
        boolean ok = false;
        if(t.isSchedulable() && t.changeState(1))
        {
            tasks.addElement(t);
            ok = true;
        }
        return ok;
    }

    @Override
    public void dispatch(ExecutionCounter tr)
    {
        int n = 0;
        if(!tasks.isEmpty())
        {
            n = tasks.size();
            int i = 0;
            // Only the tasks queued before this pass are taken; rescheduled ones wait for the next pass
            while(n > 0)
            {
                Task t = (Task)tasks.elementAt(0);
                tasks.removeElementAt(0);
                // A task moved to state 4 while queued is removed without running and is not
                // counted.
                if(t.getState() == 1)
                {
                    verifyExecution(t);
                    i++;
                }
                n--;
            }
            if(tr != null)
                tr.add(i);
        }
    }

    private void verifyExecution(Task t)
    {
        // If the move to 2 fails, drive is skipped by short-circuit, but the move to 3 is still
        // tried. A task in state 4 accepts 3 without changing, stays unschedulable and is not
        // re-queued.
        if(!t.changeState(2) || !t.drive())
            Log2.error(label + "error executing the task");
        if(!t.changeState(3))
            Log2.error(label + "task in bad state after execution");
        // A re-queued task goes to the end of the vector and runs in the next pass.
        if(t.isRepeating() && t.isSchedulable() && !accepts(t))
            Log2.error(label + "failed to reschedule task");
    }

    @Override
    public String getName()
    {
        return label;
    }

    @Override
    public void flush()
    {
        int n = tasks.size();
        for(int i = 0; i < n; i++)
            ((Task)tasks.elementAt(i)).changeState(4);

    }
}
