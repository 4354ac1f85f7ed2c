package unnamed;

public interface StackFactory {
   public DeviceFactory getOptions();
   /**
    * Builds a session stack that reports join results to jl.
    */
   public SessionStack createStack(JoinListener jl,ScheduleContainer sc);
}
