package com.seltaren.platform.transportLayer;

//simple holder
class TopStack  
{
   /**
    * Ties one channel's inbound and outbound lists to the stack that owns it.
    */
   public ChannelUUId chuu = null; 

   public PacketList pushList = new PacketList();
   public PacketList pullList = new PacketList();

   public IStack  stack;

   public TopStack(IStack top, ChannelUUId id)
   {
      stack = top;
      chuu = id;
   }
}
