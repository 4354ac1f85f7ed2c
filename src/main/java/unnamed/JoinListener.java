package unnamed;

// Interface that must be implemented by classes that need to be notified of the
// result of a join or of a join error.
public interface JoinListener {
   public void onJoinResult(ConnectRequest request, ConnectResponse response);
   /**
    * JoinHandler passes 5 here when the join timer expires.
    */
   public void onJoinError(int errorCode);
}
