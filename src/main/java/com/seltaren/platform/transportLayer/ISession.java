package com.seltaren.platform.transportLayer;

// Interface that must be implemented by classes that need to be notified of the
// result of a join or of a join error.
public interface ISession {
   public void handleConnect(ConnectRequest request, ConnectResponse response);
   /**
    * JoinHandler passes 5 here when the join timer expires.
    */
   public void handleDisconnect(int errorCode);
}
