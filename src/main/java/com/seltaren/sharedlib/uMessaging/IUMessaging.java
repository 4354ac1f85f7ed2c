/*
 * Contract for anchor-addressed messaging between participants: start begins listening,
 * addListener binds one handler per anchor, send delivers containers, dispose releases channels.
 */
package com.seltaren.sharedlib.uMessaging;

import com.seltaren.foundation.utils.ECContainer;

public interface IUMessaging
{
   public void start();

   public void addListener(String anchor, IUMessaging.Listener listener);

   public void send(int participant, String anchor, ECContainer msg);

   public void dispose();
   
   public interface Listener
   {
      public void _handlePrivateChat(int participant, String anchor, ECContainer msg);
   };

}
