/*
 * Assembles a layered transport: a channel multiplexer on top, an optional RetransmitStack below
 * it, then keep-alive, framing and a device layer created in start. The constructor links the
 * upper part, start builds and links the lower part, setJoinRequest splices a JoinHandler directly
 * above the device layer, and stop unlinks everything under the retransmit layer. Client channels
 * registered with setClient hang off the multiplexer. Events raised by layers reach raiseEvent,
 * which prepares the device, broadcasts, or tears down and reports a join error.
 */
package unnamed;

import java.util.Enumeration;

public class TransportStack implements SessionStack 
{
   private DeviceFactory protocolSettings = null;
   
   private RetransmitStack retransmitLayer = null;
   private DeviceStack channelLayer = null;

   /**
    * Last object passed to send; start replays it into each new device layer.
    */
   private Object sessionData = null;

   private  ChannelMultiplexer bottomLayer = null;
   private  ChannelTable channelRegistry = new ChannelTable();

   private JoinListener owner;

   private FlowControlOptions config;

   private ScheduleContainer callbacks; 


   public TransportStack(JoinListener callbacks, FlowControlOptions config,
                         ScheduleContainer schedule)
   {
      this.owner = callbacks;
      this.config = config;
      this.callbacks = schedule;
      bottomLayer = new ChannelMultiplexer(this);

      if (this.config == null)
      {
         Log2.warn("TransportStack: retransmit disabled.");
      }
      else
      {
         Log2.debug("TransportStack: enabling retransmit.");

         retransmitLayer = new RetransmitStack(this);
         retransmitLayer.configure( this.config );
         // Only with retransmit does the multiplexer get a lower neighbour here; otherwise start
         // links the multiplexer straight to the keep-alive layer.
         link(bottomLayer, retransmitLayer);
      }
   }

   /**
    * Links both directions, overwriting any existing neighbours rather than unlinking them.
    */
   public static void link (Stack2 upStack, Stack2 downStack)
   {
      upStack.setBottomStack (downStack);
      downStack.setUpperStack(upStack);
   }

   @Override
   public void setConnectionInfo( final DeviceFactory transportSettings )
   {
      protocolSettings = transportSettings;
   }

   @Override
   public void setJoinRequest( final ConnectRequest jr )
   {
     // start must have run first, because the join handler is spliced in next to the device layer
     // it creates.
     if (channelLayer == null) {
         Log2.error("TransportStack.init(): unwired stack.");
     }
     else 
     {
         // insert the join handler directly above the device layer
         final JoinHandler connectionInitLayer = new JoinHandler(this, owner, callbacks);
         // These two links put the join handler between the device layer and whatever sat above
         // it, which after start is the framing layer.
         link(channelLayer.getUpstream(), connectionInitLayer);
         link( connectionInitLayer, channelLayer);

         if (config != null) {
            // With retransmit on, the flow-control options travel with the join request, creating
            // the extension holder if it is missing.
            if (jr.extension == null) {
               jr.extension = new AutoSubscribeOptions(); 
            }
            jr.extension.options = config;
         }

         connectionInitLayer.setJoinRequest(jr);

         channelLayer.requestDrain(); 
     }
   }

   @Override
   public void start()
   {
      //if link was restabilished.
      if (channelLayer != null) {
         // With a device layer present and retransmit off, start does nothing, since stop cannot
         // unwire a stack that has no retransmit layer.
         if (retransmitLayer == null) {
            return;
         }
         stop();
      }

      // Requires setConnectionInfo to have supplied the device settings.
      Device device = protocolSettings.createDevice();

      channelLayer = new DeviceStack(device, callbacks);

      // The device layer receives this stack first, then the saved session data if any.
      channelLayer.send(this); 

      if (sessionData != null) {
         channelLayer.send(sessionData);
      }

      KeepAliveStack keepAliveLayer = new KeepAliveStack(this, callbacks );

      FramingStack framingLayer = new FramingStack(this);
         
      // insert transport layers
      Stack2 topLayer = (retransmitLayer == null) ? bottomLayer : retransmitLayer;
      // Resulting order, top to bottom: multiplexer, retransmit if enabled, keep-alive, framing,
      // device.
      link(topLayer, keepAliveLayer );
      link(keepAliveLayer, framingLayer);
      link(framingLayer, channelLayer);
   }

   @Override
   public void stop()
   {
      if (retransmitLayer == null) {
         Log2.error("TransportStack.unwire(): retransmit is disabled.");
         return;
      }

      // Walks down from the layer under retransmit, sending event 4 to each and clearing both of
      // its links; the retransmit layer's own bottom link is overwritten by the next start.
      Stack2 bundle = retransmitLayer.getBottomStack(); //could be null
      while (bundle != null)
          {
          bundle.onEvent(4);
          Stack2 layerBelow = bundle.getBottomStack();
          bundle.setBottomStack(null);
          bundle.setUpperStack((Stack2)null);
          bundle = layerBelow;
      }

      channelLayer = null;
   }

   @Override
   public void isConnected()
   {
      // Each registered channel is detached from the multiplexer and told to connect, then the
      // registry is dropped and event 4 goes to every layer from the multiplexer down.
      if (channelRegistry != null)
      {
         for (Enumeration e = channelRegistry.values(); e.hasMoreElements();)
         {
            ClientStack channel = (ClientStack) e.nextElement();
            unregisterChannel(channel);
         }

         channelRegistry = null;
      }

      broadcastEvent(4);
   }

   @Override
   public void setClient( ClientStack byteStream )
   {
     if (Log2.isLoggable(10)) {
         Log2.debug("TransportStack: register channel " 
         + byteStream.getChannel());
     }

     // The channel id keys the registry, and the multiplexer is handed the client for that
     // channel; the client's lower neighbour becomes the multiplexer.
     channelRegistry.put( byteStream.getChannel(), byteStream);

     bottomLayer.deliver(byteStream, byteStream.getChannel());
     byteStream.setBottomStack(bottomLayer);
   }   

   @Override
   public void send( Object data )
   {
      // Kept so a restarted device layer gets the same data; needs start to have created the
      // device layer.
      sessionData = data;
      channelLayer.send( data );
   }   

   @Override
   public void onEvent( int eventId )
   {
   }

   @Override
   public void raiseEvent( int eventId )
   {
      // Event 2 prepares the device layer, 1 goes to every layer, 3 goes to the device layer only
      // if present, and 4 through 7 tear the stack down and pass the code to the join listener.
      switch (eventId)
      {
      case 2:
         channelLayer.prepare();
         break;

      // peer lost. Re-set the device (hence, the links)
      // so they will be replaceable.
      case 1:
         broadcastEvent( 1 );
         break;

      case 3:
         if (channelLayer != null)
         {
            channelLayer.onEvent(3);
         }

         break;

      case 4:
      case 5:
      case 6:
      case 7: 
         stop();
         owner.onJoinError(eventId);
         break;

      default:
         Log2.warn("TransportStack.handleOutBound() "
         + ": ignoring unexpected stack event");
         break;
      }
  }      

   @Override
   public void setUpperStack( Stack2 stack)  // top of the stack, unused here
   {

   }

   @Override
   public Stack2 getBottomStack()            // top of the stack, unused here
   {
      return(null);
   }

   @Override
   public void setBottomStack( Stack2 stack) // top of the stack, unused here
   {
   }

   // unused
   @Override
   public void push( PacketQueue packets) {  }
   // unused
   @Override
   public void pull( PacketQueue packets) {  }


   private void broadcastEvent( int eventId )
   {
      // Starts at the multiplexer and follows bottom links, so only layers currently linked
      // receive the event.
      Stack2 bundle = bottomLayer; 
      while (bundle != null)
      {
          bundle.onEvent(eventId);
          bundle = bundle.getBottomStack();
      }
   }

   private void unregisterChannel( ClientStack byteStream )
   {
      if (byteStream != null)
      {
         // Delivering null for the channel detaches it from the multiplexer before the client is
         // told to connect.
         bottomLayer.deliver((Stack2) null, (Object) byteStream.getChannel());
         byteStream.connect();
      }
   }
}
