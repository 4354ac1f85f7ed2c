/*
 * Puts one marker byte in front of each outbound packet and strips it from inbound ones. Inbound
 * packets marked 255 are dropped as keepalives. It tracks the last send and receive times: event 1
 * sets both to now and starts the timer, and event 4 stops it. The timer callback calls sendPause
 * once a send is due. pull then offers the reusable 255 keepalive packet if upstream has nothing,
 * or raises event 5 once nothing has arrived for timeoutMs.
 */
package unnamed;

import java.io.DataOutput;

public class KeepAliveStack extends AbstractChannelHandler implements PacketListener {
   /**
    * 10000 ms, one third of timeoutMs.
    */
   public long pingIntervalMs = 0x2710;
   public long timeoutMs = 30000L;

   /**
    * Zero means not started, so isSendDue and isTimedOut return false until event 1 sets both
    * times.
    */
   private long lastReceived = 0;
   private long lastSent = 0;
   private PacketQueue pendingQueue = new PacketQueue();
   private Packet3 keepAlivePacket; // reusable packet
   private Clock clock = SystemClock.getInstance();
   private TimerTask2 timer;
   /**
    * Written on every data packet; any inbound marker other than 255 counts as data.
    */
   private final Integer keepAliveMarker = new Integer(0);

   public KeepAliveStack(Stack2 upper, ScheduleContainer scheduler) {
      super(1, upper);
      // The keepalive has a null payload and carries only its header.
      keepAlivePacket = new Packet3(null);

      // Encode the keepalive header once since the packet is reused.
      writeWithHeader(keepAlivePacket, new Integer(255));

      timer = new TimerTask2(this, pingIntervalMs, scheduler);
   }

   @Override
   public void onEvent(int evt) {
      switch (evt) {
      case 1:
         lastSent = lastReceived = clock.now();
         timer.start();
         break;
      case 4:
         Log2.info("KeepAliveStack.handleInBound(): closing - "
                 + clock.now() + " " + lastSent + " " + lastReceived);
         timer.stop();

      }
   }

   @Override
   public void push(PacketQueue pq) {
      // An empty push does not refresh lastReceived.
      if (pq.size() == 0) return;
      lastReceived = clock.now();
      Packet3 p = pq.poll();
      while (p != null) {

         // extract the packet header to see if it is a ping packet.
         if (p.payload.remaining() == 0) {
            Log2.error("KeepAliveStack.push(): error reading keepalive header");
            sendResume();
            return;
         }

         // process the packet header and, if it is a
         // non-keepalive section, then queue up to be sent as a list.
         try {
            // Reading the marker advances the payload, so upstream receives the packet without it.
            int marker = p.payload.readUnsignedByte();
            if (marker != 255) pendingQueue.add(p);
         }
         catch (Exception e) {
            Log2.error("KeepAliveStack.push(): IOException reading keepalive header " + e);
            sendResume();
            return;
         }
         p = pq.poll();
      }
      if (pendingQueue.size() != 0) {
         getUpstream().push(pendingQueue);
      }
   }

   @Override
   public void pull(PacketQueue pq) {
      if (isTimedOut()) {
         Log2.error("KeepAliveStack.pull() : Keepalive Timed Out");
         next.raiseEvent(5);
      }
      else {
         getUpstream().pull(pq);
         if (pq.size() != 0) {
            for (int i = 0; i < pq.size(); i++) {
               Packet3 p = pq.get(i);
               writeWithHeader(p, this.keepAliveMarker);
            }
         }
         else if (isSendDue()) {
            // Rewinds the reused header to its final byte, since an earlier send may have consumed
            // it.
            keepAlivePacket.header.setPosition(keepAlivePacket.header.getLength() - 1);
            pq.add(keepAlivePacket);
         }
         else return;
         // Reached only when packets were queued, because the empty, not-due case returns early.
         lastSent = clock.now();
      }
   }

   @Override
   protected void writeHeader(DataOutput output, Object p) {
      try {
         output.writeByte(((Integer) p).intValue());
      }
      catch (Exception e) {
         throw new CryptoException(this, "IOExcpetion Serializing Header", e);
      }

   }

   public boolean isSendDue() {
      // Example: with lastSent at 5000 and the interval at 10000, a send is due once now passes
      // 15000.
      return lastSent > 0 && (clock.now() > (lastSent + pingIntervalMs));
   }

   public boolean isTimedOut() {
      return lastReceived > 0 && clock.now() > (lastReceived + timeoutMs);
   }
   
   @Override
   public void onJoinTimeout() {
		try {
			if (Log2.isLoggable(5)) {
				Log2.verbose("KeepAliveStack.timer: now = " + clock.now()
						+ " last sent = " + lastSent + ", last received "
						+ lastReceived);
			}

			if (isSendDue()) {
				sendPause();
			}

			// Re-arms the timer for another interval after each tick, even when no send was due.
			timer.reset(pingIntervalMs, false);
		} catch (Exception ex) {
			Log2.error("got exception in KeepAlive:_timerHandler() : " + ex);
		}
	}



}
