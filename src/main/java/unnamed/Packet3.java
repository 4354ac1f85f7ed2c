/*
 * Pairs a header buffer, created with 18 and positioned at 18, with a payload that may be null.
 */
package unnamed;

import com.seltaren.foundation.utils.DataBuffer;

public class Packet3 {
   public DataBuffer header = new DataBuffer(18);
   public DataBuffer payload;

   public Packet3(DataBuffer p) {
      payload = p;
      header.setPosition(18);
   }
}
