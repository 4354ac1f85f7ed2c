package com.seltaren.platform.transportLayer;

import com.seltaren.foundation.utils.DataBuffer;

import java.util.Vector;

/**
 * FIFO over a Vector. front and shift return null when empty, get returns null past the end, and
 * shift moves the remaining elements.
 */
public class PacketList {
   private Vector packets = new Vector();

   public void push(Packet p) {
	   packets.addElement(p);
   }

   public Packet get(int idx) {
      return (packets.size() > idx) ? (Packet) packets.elementAt(idx) : null;
   }

   public Packet front() {
      return (packets.isEmpty()) ? null : (Packet) packets.firstElement();
   }

   public Packet shift() {
      Packet v;
      if (packets.isEmpty()) v = null;
      else {
         v = (Packet) packets.firstElement();
         packets.removeElementAt(0);
      }
      return v;
   }

   public boolean empty() {
      return packets.isEmpty();
   }

   public int getPacketCount() {
      return packets.size();
   }

   // Sum across all the packets in the list the remaining length of the buffers
   // encoded in their payload.
   public int getBytesAvailable() {
      // Counts only unread bytes and skips null payloads, so consumed data and bare keepalive
      // packets add 0.
      int sz = 0, n = packets.size();
      for (int i = 0; i < n; i++) {
         DataBuffer payload = ((Packet) packets.elementAt(i)).payload;
         if (payload != null) sz += payload.remaining();
      }
      return sz;
   }

}
