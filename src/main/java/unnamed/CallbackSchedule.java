/*
 * A task schedule named "CallbackSchedule" that takes only callback tasks and leaves every other
 * acceptance check to the base schedule.
 */
package unnamed;

public class CallbackSchedule
  extends TaskSchedule
{

    public CallbackSchedule()
    {
        super( "CallbackSchedule" );
    }
    
    @Override
    public boolean accepts( Task task )
    {
        if ( ! (task instanceof CallbackTask)) {
            return false;
        }
        return super.accepts( task );
    }
}
