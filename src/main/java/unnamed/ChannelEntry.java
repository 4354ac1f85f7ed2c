package unnamed;

//simple holder
class ChannelEntry  
{
   /**
    * Ties one channel's inbound and outbound queues to the stack that owns it.
    */
   public ChannelId channel = null; 

   public PacketQueue inbound  = new PacketQueue();
   public PacketQueue outbound = new PacketQueue();

   public Stack2  owner;

   public ChannelEntry(Stack2 bundleEntry, ChannelId resourceId)
   {
      owner = bundleEntry;
      channel = resourceId;
   }
}
