package unnamed;

import com.seltaren.foundation.utils.DataBuffer;

import java.util.Vector;

/**
 * FIFO over a Vector. peek and poll return null when empty, get returns null past the end, and
 * poll shifts the remaining elements.
 */
public class PacketQueue {
   private Vector packets = new Vector();

   public void add(Packet3 p) {
	   packets.addElement(p);
   }

   public Packet3 get(int idx) {
      return (packets.size() > idx) ? (Packet3) packets.elementAt(idx) : null;
   }

   public Packet3 peek() {
      return (packets.isEmpty()) ? null : (Packet3) packets.firstElement();
   }

   public Packet3 poll() {
      Packet3 v;
      if (packets.isEmpty()) v = null;
      else {
         v = (Packet3) packets.firstElement();
         packets.removeElementAt(0);
      }
      return v;
   }

   public boolean isEmpty() {
      return packets.isEmpty();
   }

   public int size() {
      return packets.size();
   }

   // Sum across all the packets in the list the remaining length of the buffers
   // encoded in their payload.
   public int totalPayloadLength() {
      // Counts only unread bytes and skips null payloads, so consumed data and bare keepalive
      // packets add 0.
      int sz = 0, n = packets.size();
      for (int i = 0; i < n; i++) {
         DataBuffer payload = ((Packet3) packets.elementAt(i)).payload;
         if (payload != null) sz += payload.remaining();
      }
      return sz;
   }

}
