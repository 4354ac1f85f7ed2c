/*
 * Creates transport stacks with or without retransmit, and device settings with or without the
 * secure flag, from two booleans fixed at construction.
 */
package unnamed;

public class TransportFactory implements StackFactory
{
   /**
    * Stays null when retransmit is off; TransportStack treats a null config as retransmit
    * disabled.
    */
   private FlowControlOptions retransmitConfig = null;
   private boolean checksumEnabled;

   public TransportFactory(boolean checksumEnabled, boolean retransmitEnabled)
   {
      this.checksumEnabled = checksumEnabled;

      if (retransmitEnabled) {
         retransmitConfig = new FlowControlOptions(256, 128, 10); 
      }
   }

   @Override
   public SessionStack createStack(JoinListener resultCallback, ScheduleContainer schedule)
   {
      return new TransportStack(resultCallback, retransmitConfig, schedule);
   }

   @Override
   public DeviceFactory getOptions()
   {
      DefaultDeviceFactory cinfo = new DefaultDeviceFactory();
      // A new DefaultDeviceFactory on each call, with checksumEnabled passed as its secure
      // setting.
      cinfo.setSecure(checksumEnabled);

      return (cinfo);  
   }
}
