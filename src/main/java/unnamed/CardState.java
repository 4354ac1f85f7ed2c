/*
 * Named participant states as shared constants with a number and a label; no equals is defined, so
 * comparison is by identity, as BusinessCardMgr does with ==.
 */
package unnamed;

/**
 * The state of a remote participant
 * with an associated Business Card
 *
 */
public class CardState
{
   public final static CardState ACTIVE = new CardState(1, "ACTIVE");
   
   public final static CardState IDLE = new CardState(2, "IDLE");

   public final static CardState GONE = new CardState(3, "GONE");

   public final static CardState UNINITIALIZED = new CardState(4, "UNINITIALIZED");

   private int value;
   private String label;

   public CardState(int value, String label) {
      this.value = value;
      this.label = label;
   }

   @Override
   public String toString() {
      return label + " (" + value + ")";
   }
}
