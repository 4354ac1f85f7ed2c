package unnamed;

public interface Schedule
{
    /**
     * Returns name of schedule
     */
    public String getName();
    
    /**
     * Dispatches the owned tasks using the given launcher.
     */
    public void dispatch( ExecutionCounter launcher );
    
    /**
     * Tells whether or not the given 'task' is managed by this schedule.
     * 
     * @param task The Task to take
     * @return Whether or not the Task has been taken
     */
    public boolean accepts( Task task );
    
    /**
     * ScheduleRegistry.clear() calls this on each schedule before dropping them all.
     */
    public void flush();
}
