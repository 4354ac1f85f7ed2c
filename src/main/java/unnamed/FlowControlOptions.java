/*
 * Holds three flow control values and writes them in order as shorts: window size, half window and
 * max retries.
 */
package unnamed;

import java.io.DataOutput;

// Flow control settings, written as three shorts.
public class FlowControlOptions {
   public int windowSize = 256;
   /**
    * Defaults to 128, half the default window. The three-argument constructor replaces it with its
    * own value rather than recomputing it.
    */
   public int halfWindow = windowSize / 2;
   public int maxRetries = 10;

   public FlowControlOptions() {
   }

   public FlowControlOptions(int windowSize, int slidingInterval,
                             int retries) {
      this.windowSize = windowSize;
      this.halfWindow = slidingInterval;
      this.maxRetries = retries;
   }

   public void write(DataOutput dob) throws Exception {
      dob.writeShort(windowSize);
      dob.writeShort(halfWindow);
      dob.writeShort(maxRetries);
   }

}
