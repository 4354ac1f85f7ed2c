package unnamed;

public interface EpochListener
{
  /**
   * UserPeer calls this once no ready ids remain; exceptions thrown here are logged and swallowed.
   */
  public void onEpoch(Epoch2 epoch);

}
