package unnamed;

/**
 * Stack chain with start/stop control and an attached ClientStack.
 */
public interface SessionStack extends Stack2 {
   public void isConnected();
   public void start();
   public void send(Object o);
   public void stop();
   public void setClient(ClientStack client);
   // Set contextual attributes on sub objects of this stack prior to join.
   public void setJoinRequest(ConnectRequest jr);
   public void setConnectionInfo(DeviceFactory opts);
}
