package unnamed;

// Per session server entry.
//
class ServerEntry
{
  /**
   * ServerUpdater sets only server. The other fields start null.
   */
  public ChannelId channel = null;

  // Server info
  public Server server = null;

  public byte[] payload = null;

  public DeviceFactory session = null;
  public SessionStack connection = null;
  public FlowControlHandler listener = null;

}
