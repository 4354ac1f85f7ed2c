package unnamed;

import java.io.DataOutput;
import java.util.Vector;

/**********************************************************************
* Supports arq (with retransmit). Specifically, it
* (1) records outgoing packets, making them available to the retransmit
* procedure
* (2) checks sequence numbers, dropping out of sequence packets, and 
* acknowledges valid ones
* (3) If retransmit mode is on, it retransmits data only. It does not 
* send out normal data.
**********************************************************************/
public class RetransmitStack extends AbstractChannelHandler
{
   /**
    * Stays -1 until the first packet is sent. checkHeaderPosition then fixes it to that packet's
    * header position, and every later packet must match it.
    */
   private int headerOffset = -1;

   /**
    * These defaults apply only until configure() replaces both windows.
    */
   private SequenceWindow sendWindow = new SequenceWindow(256);
   private SequenceWindow receiveWindow = new SequenceWindow(128);

   private int maxRetransmitBurst = 10;
   private boolean retransmitMode = false;
   private int retransmitIndex = 0;

   // a list of all data packets sent out but not yet acknowledged
   private Vector sentPackets = new Vector();

   public RetransmitStack(Stack2 owner) {
      super(0x4, owner);
   }

   /**
    * Replaces both windows with fresh ones whose sequences restart at 0, so it must run before any
    * traffic.
    */
   public void configure( FlowControlOptions options )
   {
      sendWindow = new SequenceWindow(options.windowSize);
      receiveWindow = new SequenceWindow(options.halfWindow); 
      maxRetransmitBurst = options.maxRetries; 
   }

   // packets ready to be sent out
   private PacketQueue pendingAcks = new PacketQueue();

   // accepted packets received from downstream. 
   // push prepares data for upstream. This queue is used 
   // to hold the data until its sent out to upstream.
   private PacketQueue retransmitQueue = new PacketQueue();


   /**
    * Retransmission restarts from the oldest unacknowledged packet each time this mode is entered.
    */
   public void enterRetransmitMode() 
   {
      Log2.info("Entering Retransmit Mode");
      retransmitMode = true; 
      retransmitIndex = 0;

      sendPause();
   }

   public void exitRetransmitMode()
   {
      Log2.info("Exiting Retransmit Mode");

      retransmitMode = false;

      sendPause();
   }

   @Override
   public void push( PacketQueue packets )
   {
      // readUnsignedShort never yields more than 0xFFFF, so this sentinel only suppresses an ACK
      // equal to 0xFFFF. Repeated identical ACKs within one batch are processed once.
      int lastRemoteAck = 0xFFFF;
      while (!packets.isEmpty())
      {
         Packet3 packet = packets.poll();
         if (packet != null) 
         {
            int remoteAck, seq;
            try {
               // The header is one int: the peer's ACK in the high 16 bits, then its send
               // sequence, matching writeHeader.
               remoteAck = packet.payload.readUnsignedShort();
               seq = packet.payload.readUnsignedShort();
            } catch (Exception e) {
               Log2.error("RetransmitStack.push(): "
                  + "Exception reading header " + e);
               // A truncated header abandons the rest of the batch; packets already accepted are
               // not pushed upstream.
               sendResume();
               return; 
            } 
            // 0xFFFF marks an ACK-only packet (see pull), which carries no data to accept.
            if (seq != 0xFFFF) {
               if (acceptPacket(seq)) {
                  retransmitQueue.add(packet);
               }
            }

            if (remoteAck != lastRemoteAck) {
               processAck(remoteAck);
               lastRemoteAck = remoteAck;
            }
         }
      }

      // Pause when data is waiting and the send window has room, or when the receive window is
      // full and an ACK must go out.
      if ((!pendingAcks.isEmpty() && sendWindow.hasRoom()) || 
            (!receiveWindow.hasRoom()) ) {
         sendPause();
      }

      if (!retransmitQueue.isEmpty()) {
         getUpstream().push(retransmitQueue);
      }
   }

   @Override
   public void pull( PacketQueue packets )
   {
      // The last in-order sequence received; it rides in the high 16 bits of every outgoing header
      // as our ACK.
      int overrideSeq = receiveWindow.getRangeEnd(); 
      if (retransmitMode) {
         retransmitPackets(overrideSeq, packets);

         // Marks this sequence as acknowledged, which frees room in the receive window.
         if (!packets.isEmpty()) {
            receiveWindow.setCursor(overrideSeq); //ACK this sequence.
         }
      }
      else if (!sendWindow.hasRoom() && receiveWindow.hasRoom()) {
         Log2.warn("pull: send window is full: " + sendWindow);
      }
      else {
         sendPending(overrideSeq, packets);
         if (sendWindow.hasRoom()) {
            if (pendingAcks.isEmpty()) {
               // Refill from upstream only once the backlog is drained, then send again while the
               // window still has room.
               getUpstream().pull(pendingAcks);
            }

            sendPending(overrideSeq, packets);
         }

         // we still have nothing to send but we have an ACK to send
         if (packets.isEmpty() && !receiveWindow.hasRoom()) {
            // no data, just an update for acks
            Packet3 packet = new Packet3(null);
            // ACK-only header: the ACK in the high bits and 0xFFFF as the sequence, so the peer
            // skips it in acceptPacket.
            writeHeader(packet, new Integer((overrideSeq << 16) | 0xFFFF));
            packets.add(packet);
         }

         if (!packets.isEmpty()) {
            // The cursor moves only when a header actually carried the ACK.
            receiveWindow.setCursor(overrideSeq); //ACK this sequence.
         }
      }
   }

   @Override
   public void onEvent(int eventId)
   {
      // retransmit event
      if (eventId == 1) {
         enterRetransmitMode();
      }
   }

   @Override
   protected void writeHeader( DataOutput output, final Object info )
   {
      // info combines the acknowledged sequence (high 16 bits)
      // and the send sequence (low 16 bits) in an int.
      try {
         // DataOutput writes big-endian. For example, ACK 5 with sequence 7 is written as
         // 0x00050007.
         output.writeInt( ((Integer)info).intValue() );
      } catch (Exception e) {
         throw new CryptoException(this, "Excpetion Serializing Header", e);
      }
   }


   private void processAck(int remoteAck)
   {
      // ACKs outside the send window are logged and ignored; no packet is released.
      if (sendWindow.contains(remoteAck)) {

         int ackedPacketIndex = -1;

         for (int i=sentPackets.size()-1; i >=0; --i) {
            if (ackedPacketIndex >= 0) {
               //remove older ones
               sentPackets.removeElementAt(0);
            }
            else {
               // Bytes headerOffset+2 and +3 hold the low 16 bits written by writeHeader, which is
               // this packet's send sequence.
               Packet3 packet = (Packet3)sentPackets.elementAt(i);
               //compare remoteAck with the send sequence at header pos
               byte[] bytes = packet.header.getBytes();        
   
               // network byte order
               int a = (bytes[headerOffset+2] << 8) & 0xff00;
               int b = (bytes[headerOffset+3] & 0xff);
               int ack32 = a | b ;
   
               if (ack32 == remoteAck) {
                  ackedPacketIndex = i;
               }
            }
         }
         if (ackedPacketIndex >= 0) {
            // Example: with 5 packets and the match at index 2, two older packets are removed in
            // the loop and one here, leaving 2.
            sentPackets.removeElementAt(0);
         }

         //sent ACKs were heard. Reset the idx so that 
         //retransmit can start at the first packet available.
         retransmitIndex = 0;
         // Moves the send cursor to the acknowledged sequence.
         sendWindow.setCursor(remoteAck); //slide the window
   
         if (retransmitMode && sentPackets.isEmpty()) {
            exitRetransmitMode();
         }
      }
      else {
         Log2.warn("_processAck: out of range ACK "
         + remoteAck + ", send window: " + sendWindow);
      }
   }

   private boolean acceptPacket(int receivedSequence)
   {
      int rangeEnd = receiveWindow.getRangeEnd(); 
      // Only the sequence directly after the last accepted one is taken. Sequences wrap from
      // 0x7FFF to 0.
      int nextValidSequence = SequenceWindow.nextSequence(rangeEnd); 

      boolean accepted = false;

      if (nextValidSequence == receivedSequence)
      {
         receiveWindow.advance();
         accepted = true;
      }
      else
      {
         // rangeEnd minus the window limit, modulo 0x8000. For example, rangeEnd 10 and limit 256
         // give 32522, so the range wraps.
         int rangeStart = SequenceWindow.sequenceDistance(rangeEnd, sendWindow.getLimit()); 

         // Sequences inside the recent range are dropped silently as repeats; only those outside
         // it trigger a resume.
         if (!SequenceWindow.isInRange(receivedSequence, rangeStart, rangeEnd)) {
            Log2.error("Received packet " + receivedSequence + " out of range " 
               + rangeStart + ".." + rangeEnd);
            sendResume();
         }
      }

      return (accepted);
   }

   private void retransmitPackets(int overrideSeq, PacketQueue packets)
   {
      final int numPackets = sentPackets.size();
      // Sends at most maxRetransmitBurst packets per pull. For example, index 0, burst 10 and 4
      // stored packets send indices 0..3.
      int endSeq = retransmitIndex+maxRetransmitBurst;
      if (numPackets < endSeq) {
        endSeq = numPackets;
      }

      Log2.debug("Retransmit packets " + retransmitIndex + " .. " 
         + (endSeq-1) + " of " + numPackets);

      for (int i=retransmitIndex; i<endSeq; ++i) {
         Packet3 packet = (Packet3)sentPackets.elementAt(i);

         // overwrite the acknowledged sequence in the header
         packet.header.setPosition(headerOffset);
         try {
            // Rewrites the ACK field in place so the resent packet carries the current ACK rather
            // than the one it was first sent with.
            packet.header.writeShort(overrideSeq);
         } 
         catch (Exception e) {
            Log2.error("RetransmitStack: memory corruption: " + e);
            sendResume();
            return; 
         }
         // Leaves the header positioned at its start for sending.
         packet.header.setPosition(headerOffset);

         packets.add(packet);
      }

      retransmitIndex = endSeq;

      // Mode ends once every stored packet has been resent at least once.
      if (endSeq == sentPackets.size()) {
         exitRetransmitMode();
      }
   }

   private void sendPending(int overrideSeq, PacketQueue packets)
   {
      while (sendWindow.hasRoom() && !pendingAcks.isEmpty()) {
         // Advance first so the packet carries the newly reserved sequence.
         sendWindow.advance(); //next seq
         Packet3 packet = pendingAcks.poll(); 

         writeHeader(packet, 
                     new Integer( (overrideSeq << 16) | sendWindow.getRangeEnd() ) );
         checkHeaderPosition(packet);
         packets.add(packet);
         // Kept until an ACK covers it, for retransmission.
         sentPackets.addElement(packet);
      }
   }

   private void checkHeaderPosition(Packet3 packet)
   {
      int position = packet.header.getPosition();
      // All packets must leave writeHeader at the same header position; processAck and
      // retransmitPackets index the header by it.
      if (headerOffset < 0) {
        headerOffset = position;
      }
      if (headerOffset != position) {
         String s = "Header position changed from " + headerOffset + " to " + position;
         throw new CryptoException(this, s);
      }
   }
}
