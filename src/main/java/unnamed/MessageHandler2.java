package unnamed;

/**
 * PeerChannelAdaptor uses this for packet types other than 1 to 3. handle() is called only after
 * tryHandle() returned true.
 */
public interface MessageHandler2
{
  /**
   * @param msg
   * @return
   * True if the message is recognized and able to be handled.
   */
  public boolean tryHandle(Packet2 msg);
  /**
   * Handles a message that was accepted by tryHandle().
   * @param msg
   */
  public void handle(Packet2 msg);

}
