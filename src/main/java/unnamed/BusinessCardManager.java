package unnamed;

import java.io.IOException;

public interface BusinessCardManager extends Subscriptions
{
   /** Returns the BusinessCard for the desired participant */
   public BusinessCard2 getCard(int participantID);
   /**
    * BusinessCardMgr implements this by removing its shared-space listener; failures are logged,
    * not thrown.
    */
   public void dispose();
   public BusinessCard2 getOwnCard();
   public BusinessCard2[] getCards();
   public void publishCard() throws IOException;
}
