/*
 * Event carrying a participant id and the business card whose value, state or role changed, under
 * the shared TYPE name.
 */
package unnamed;

public class BusinessCardChangeEvent extends SessionEvent
{
   public static String TYPE = "BusinessCardChange";

   public int participantId;
   public BusinessCard2 businessCard;

   public BusinessCardChangeEvent(String type, int participantId, BusinessCard2 businessCard)
   {
      super(type);
      this.participantId = participantId;
      this.businessCard = businessCard;
   }
}
