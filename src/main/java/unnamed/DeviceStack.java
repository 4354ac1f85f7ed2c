package unnamed;

import com.seltaren.foundation.utils.DataBuffer;

import java.io.IOException;
import java.util.Vector;

/**
 * Lowest layer of the stack. It adapts a Device to the packet chain. Device events are queued
 * under the scheduler lock and handled later, when the scheduler runs resume().
 */
public class DeviceStack extends AbstractChannelHandler implements DeviceListener, Pollable, Suspendable {
   // stats
   private int bytesSent     = 0;
   private int bytesReceived = 0;
   private int packetCount = 0;

   private boolean connected = false;                   // has the device notified us that its connected?
   private PacketQueue inQueue = new PacketQueue();     // reusable list of packets pulled from upstream
   private PacketQueue outQueue = new PacketQueue();    // reusable list of packets pushed upstream
   private Vector pendingEvents = new Vector();         // list of queued events that should be propagated but haven't

   private ScheduleContainer scheduler;                 // used to schedule tasks on the stack
   private PullTask pullTimer;
   private PushTask pushTimer;
   private Device transport;
   private Object lock;

   // The transport object is used by the stack for drawing in/out bound packets.
   public DeviceStack(Device transport, ScheduleContainer scheduler) {
      this.transport = transport;
      this.scheduler = scheduler;
      // Uses the scheduler's own lock, so postEvent and the scheduled tasks serialize on the same
      // monitor.
      this.lock = scheduler.getLock();
      pullTimer = new PullTask(this);
      pushTimer = new PushTask(this);
      // The listener is registered only after both timers exist. A device callback reaches
      // reschedule(), which reads pushTimer and pullTimer.
      transport.setListener(this);
   }

   public void setNext(Stack2 upper) {
      next = upper;
   }
   public void send(Object o) {
      // The object goes to the transport as a session id, not as packet data.
      transport.setSessionId(o);
   }

   // There is no bottom stack for the device. If it is set up it is likely an error.
   @Override
   public void setBottomStack(Stack2 bs) {
      if (bs != null) Log2.warn("DeviceStack.setBottomStack() : no bottom stack");
   }

   // Observe close events and clean up. Do not propagate down too.
   @Override
   public void onEvent(int evt) {
      switch (evt) {
      case 3:
         retryReschedule();
         break;
      case 4:
         // connected is cleared before transport is nulled. isPaused and isReady test connected
         // first, so they never reach the null transport afterwards.
         connected = false;
         Log2.info("DeviceStack.handleInBound(): Closing, sent=" + bytesSent +
                 " in " + packetCount + " packets, received=" + bytesReceived);
         if (transport != null) transport.close();
         transport = null;
         if (pullTimer != null)
            pullTimer.stop();
         if (pushTimer != null)
            pushTimer.stop();
         break;
      }
   }

   // Queue an asynchronous device event under the scheduler lock and reschedule.
   @Override
   public void postEvent(int evt) {
      synchronized (lock) {
         // The int is boxed here; flushEvents casts each element back to Integer.
         pendingEvents.addElement(evt);
         reschedule();
      }
   }

   /**
    * Handles queued events in arrival order, then drops them all.
    */
   private void flushEvents() {
      for (int i = 0; i < pendingEvents.size(); ++i) {
    	  Object obj= pendingEvents.elementAt(i);
    	  handleDeviceEvent( ((Integer) obj).intValue());
      }
      pendingEvents.removeAllElements();
   }

   // Observe device events. The only events we observe here explicitly are connection
   // and disconnection. For others we simply propagate up and reschedule.
   private void handleDeviceEvent(int evt) {
      if (next != null) {
         switch (evt) {
         case 1:
            connected = true;
            next.raiseEvent(2);
            break;
         case 0:
            if (connected) {
               connected = false;
               next.raiseEvent(4);
            }
            break;
         case 3:
         case 4:
            sendResume();
            break;
         case 2:
            retryReschedule();
            break;
         case 5:
            next.raiseEvent(7);
            break;
         default:
            Log2.debug("DeviceStack.handleDeviceEvent() : ignore event " + evt);
            break;
         }
      }
   }

   // Open the transport and reschedule the push and pull tasks.
   public boolean requestDrain() {
      transport.open();
      return reschedule();
   }

   /**
    * When either task cannot be scheduled, sendResume() is called instead.
    */
   private void retryReschedule() {
      if (reschedule() == false) sendResume();
   }

   // Schedule execution of the push and pull tasks for this stack.
   private boolean reschedule() {
      boolean ok = true;
      boolean err = false;

      if (isPaused() && pushTimer.isSchedulable() && (scheduler.accepts(pushTimer) == false)) err = true;

      if (isReady() && pullTimer.isSchedulable() && (scheduler.accepts(pullTimer) == false)) err = true;

      if (err) {
         ok = false;
         Log2.error("DeviceStack._reschedule failed.");
      }
      else ok = true;

      return ok;
   }

   // Are there events or readable data to push upstream?
   @Override
   public boolean isPaused() {
      // Pending events alone make this true, even while disconnected, so queued events still get
      // delivered after a disconnect.
      return (pendingEvents.isEmpty() == false) || (connected && (getUpstream() != null) && transport.isReadable());
   }

   // Ok to pull packets from upstream and write them?
   @Override
   public boolean isReady() {
      return connected && (getUpstream() != null) && !transport.isWritable();
   }

   @Override
   public void resume() {
      if (isPaused()) {
         // allow scheduling to occur even with no connection.
         if (connected) {
            try {
               // If reading fails, the method returns before flushEvents, so pending events stay
               // queued for the next resume.
               encodePacket(outQueue);
            }
            catch (Exception ex) {
               Log2.debug("DeviceStack.drivePush(): error copying buffer - " + ex);
               sendResume();
               return;
            }
            if (getUpstream() != null) getUpstream().push(outQueue);
         }
         // Events are flushed after the data push, so bytes read before an event reach upstream
         // ahead of it.
         flushEvents();
         reschedule();
      }
   }

   /**
    * Makes one packet from everything the transport has read. reset() runs afterwards so the next
    * read starts empty.
    */
   private void encodePacket(PacketQueue outQueue) throws IOException {
      // Build a new packet from the transport buffer.
      DataBuffer buf = new DataBuffer();

      transport.read(buf);
      bytesReceived += buf.getLength();
      outQueue.add(new Packet3(buf));
      transport.reset();
   }

   @Override
   public void prepare() {
      // Packets are pulled from upstream, written, and then rescheduled. Once transport is null
      // nothing is written and no reschedule happens.
      if (isReady()) {
         // encode the packet structs into the transport buffer
         getUpstream().pull(inQueue);
         if (transport != null) {
            if (!inQueue.isEmpty()) {
               try {
                  writePackets(inQueue);
               } catch (IOException e) {
                  Log2.error("DeviceStack.drivePull: failed to inject packets");
                  sendResume();
               }
            }
            reschedule();
         }
      }
   }

   /**
    * Header and payload are each counted by their remaining bytes. The payload position is
    * restored after writing; the header is left consumed.
    */
   private void writePackets(PacketQueue inQueue) throws IOException {
      // Write all queued packets to the transport and flush it.
      Packet3 pkt = inQueue.poll();
      while (pkt != null) {
         bytesSent += pkt.header.remaining();
         transport.write(pkt.header);
         if (pkt.payload != null) {
            int p = pkt.payload.getPosition();
            bytesSent += pkt.payload.remaining();
            transport.write(pkt.payload);
            pkt.payload.setPosition(p);
         }
         pkt = inQueue.poll();
         // Counts packets, not writes. flush() runs once, after the whole queue.
         ++packetCount;
      }
      transport.flush();
   }

}
