/*
 * Holds schedules behind a shared lock object, dispatching them, matching tasks and clearing them.
 */
package unnamed;

public interface ScheduleContainer
{
  public Object getLock();
  
  public void dispatchAll(ExecutionCounter counter);
  
  public boolean accepts(Task task);
  
  public void clear();

}
