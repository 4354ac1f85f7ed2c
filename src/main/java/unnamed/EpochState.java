package unnamed;

/**
 * Per channel and stream state in UserPeer: lastEpoch is the last epoch sent and currentEpoch the
 * last received.
 */
public class EpochState
{
  public Epoch2 lastEpoch;
  public Epoch2 currentEpoch;
  public IntKeyMap packets = new IntKeyMap();
  public IntSet ready = new IntSet();
  public IntSet delivered = new IntSet();
}
