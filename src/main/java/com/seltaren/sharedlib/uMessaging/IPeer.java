package com.seltaren.sharedlib.uMessaging;

import com.seltaren.foundation.utils.ECContainer;

/**
 * One side of a private link with a single participant, which sends and receives containers tagged
 * with an anchor.
 */
public interface IPeer
{
   public void send(String anchor, ECContainer msg);
   
   public void dispose();
   public int getParticipantId();

   /**
    * Starts receiving from the participant on data channel dataChannelNum and delivers each
    * message to listener.
    */
   public void createReceiveChannel(int dataChannelNum, IPeer.Listener listener);

   public interface Listener
   {
      /**
       * @param msg container delivered with this message
       * @param peerParticipant participant from which this data is received
       */
      public void recvData(int peerParticipant, String anchor, ECContainer msg);
   };

}
