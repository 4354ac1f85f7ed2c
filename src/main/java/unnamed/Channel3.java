package unnamed;

public interface Channel3
{
  /**
   * In MulticastChannel a repeated stream id has no effect, and carriers that cannot receive the
   * stream are skipped.
   */
  public void addStream2(int streamId);
  
  public ChannelId getName();
  
  public CarryPolicy getKind();
  
  /**
   * @param peer For linking this channel to a peer
   * @return A carrier for receiving from the channel
   */
  public Carrier carry2(Peer peer);
  
  /**
   * Creates a sink for a stream and a peer, and attaches it to the stream.
   * @param id Stream identifier
   * @param peerIndex Peer identifier
   * @param name Name of the sink
   */
  public StreamSink carryStream2(int id, int peerIndex, String name);
  

}
