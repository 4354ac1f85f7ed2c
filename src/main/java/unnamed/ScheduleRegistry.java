/*
 * Ordered list of distinct schedules that dispatches each in registration order and reports
 * whether any schedule claims a task. The lock object is only handed out by getLock; none of these
 * methods lock it themselves.
 */
package unnamed;

import java.util.Vector;

/**
 * Maintains a set of schedules.
 */
public class ScheduleRegistry
  implements ScheduleContainer
{
  private Vector schedules = new Vector();
  private Object lock = new Object();
  
  public boolean contains(Schedule schedule)
  {
    for (int i = 0, num = schedules.size(); i < num; i++) {
      // Schedules are compared by identity, not equals.
      if (((Schedule)schedules.elementAt(i)) == schedule) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Adds a schedule if it is not registered yet.
   * @param schedule The schedule to add
   */
  public void register(Schedule schedule)
  {
    if (!contains(schedule)) {
      schedules.addElement(schedule);
    }
    // The log runs even when the schedule was already present.
    Log2.debug("Register schedule " + schedule.getName() + " total=" + schedules.size());
  }
  
  @Override
  public boolean accepts(Task task)
  {
    // Unschedulable tasks are rejected before any schedule is asked; the first schedule that
    // accepts wins and later ones are not asked.
    if (!task.isSchedulable()) {
      return false;
    }
    for (int i = 0, size = schedules.size(); i < size; i++) {
      Schedule schedule = (Schedule) schedules.elementAt(i);
      if (schedule.accepts(task)) {
        return true;
      }
    }
    Log2.error("Of " + schedules.size() + " schedules, no match for task " + task.getDriverName());
    return false;
  }
  
  @Override
  public void dispatchAll(ExecutionCounter service)
  {
    for (int i = 0, size = schedules.size(); i < size; i++) {
      ((Schedule) schedules.elementAt(i)).dispatch(service);
    }
  }
  
  @Override
  public Object getLock()
  {
    return lock;
  }
  
  public void flushSchedules()
  {
    for (int i = 0, size = schedules.size(); i < size; i++) {
      ((Schedule) schedules.elementAt(i)).flush();
    }
  }
  
  @Override
  public void clear()
  {
    // Each schedule is flushed before the list is emptied.
    flushSchedules();
    schedules.removeAllElements();
  }
}
