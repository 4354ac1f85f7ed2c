/*
 * Tracks sequence numbers in a 15-bit space that wraps from 0x7FFF to 0. rangeStart to rangeEnd is
 * the window of numbers in use, bounded by limit, and cursor marks the number last acknowledged.
 * RetransmitStack keeps one window for sending and one for receiving.
 */
package unnamed;

///////////////////////////////////////////////////////////////////////////////
///
/// This class represents a window of outstanding sequence numbers
///
///////////////////////////////////////////////////////////////////////////////
public class SequenceWindow
{
   private int rangeStart = 0;
   private int rangeEnd = 0;
   private int cursor = 0;
   private int limit;

   public static int nextSequence(int seq)
   {
      // Wraps, so nextSequence(0x7FFF) is 0 and sequences stay within 0..0x7FFF.
      return (seq == 0x7FFF) ? 0 : seq + 1;            
   }

   public static int sequenceDistance(int seq1, int seq2)
   {
      // Forward steps from seq2 to seq1 across the wrap; e.g. sequenceDistance(2, 0x7FFE) is
      // 0x8000 + (2 - 0x7FFE) = 4.
      return (seq1 >= seq2) ? (seq1 - seq2) : 0x8000 + (seq1 - seq2);            
   }

   public static boolean isInRange(int seq, int start, int end)
   {
      boolean isInRange = false;

      if (start <= end) {
          isInRange = (seq <= end) && (seq >= start);            
      }
      else {
          // start greater than end means the range wraps past 0x7FFF, so a number belongs if it is
          // at or below end or at or above start.
          isInRange = (seq <= end) || (seq >= start);            
      }

      return (isInRange);
   }

   public SequenceWindow(int limit)
   {
      this.limit = limit;
   }

   public int getLimit()
   {
      return (limit);
   }

   public int getRangeEnd()
   {
      return (rangeEnd);
   }

   public void setCursor(int value)
   {
      cursor = value;
   }

   public int getCount()
   {
      return (sequenceDistance(rangeEnd, rangeStart));
   }

   public boolean contains(int sequence)
   {
      return (isInRange(sequence, rangeStart, rangeEnd));
   }

   public boolean hasRoom()
   {
      // Room while fewer than limit numbers are in the window, or while rangeEnd is fewer than
      // limit steps past the cursor.
      return ((getCount() < limit) || (sequenceDistance(rangeEnd, cursor) < limit));
   }

   /**
    * Advances the sequence by 1 element
    */
   public void advance()
   {
      // Once full, the start slides too, so getCount never exceeds limit; e.g. with limit 2 and
      // range 0-2, advance gives 1-3.
      if (getCount() >= limit) {
         rangeStart = nextSequence(rangeStart);
      }
      rangeEnd = nextSequence(rangeEnd);
   }

   @Override
   public String toString()
   {
      return ("range: " + rangeStart + "-" + rangeEnd + " cursor=" + cursor);
   }
}
