package unnamed;

/**
 * Holds the locally or remotely published values and states
 * of a participant.
 */
public interface BusinessCard2 {
   /** Sets values used to update published values */
   public void setValue(XmlStruct value);
   
   /** State of the participant based on this
    * particular business card.
    */
   public void setState(CardState state);

   /**
    * BusinessCardMgr sets the id and value on each new card, then state and role once a status is
    * known.
    */
   public void setParticipantId(int participantId);

   public void setRole(String role);

   /** Is this card published to "others"? */
   public boolean isPublished();
   
   /**
    * For the own card, this value is what publishCard sends.
    */
   public XmlStruct getValue();
}
