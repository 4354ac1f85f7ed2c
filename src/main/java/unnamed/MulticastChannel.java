/*
 * Channel that keeps one carrier per peer and one stream buffer per stream id, all created through
 * the StreamFactory. carry2 lazily creates a peer's carrier; addStream2 creates a stream's buffer
 * once and registers the stream on each existing carrier that may receive it; carryStream2
 * attaches a new sink to an existing stream for a known peer. Failures, argument errors included,
 * are rethrown wrapped in CryptoException.
 */
package unnamed;

import java.util.Enumeration;

/**
 * Binds streams to peers.
 */
public class MulticastChannel
  implements Channel3
{
  private IntKeyMap carriers = new IntKeyMap(); // peer id -> Carrier
  private IntKeyMap streams  = new IntKeyMap(); // stream id -> StreamBuffer
  private ChannelId name;
  private CarryPolicy kind;
  private StreamFactory factory;
  
  public MulticastChannel(ChannelId name, CarryPolicy kind, StreamFactory ctx)
  {
    this.name  = name;
    this.kind  = kind;
    this.factory = ctx;
  }
  
  @Override
  public ChannelId getName()
  {
    return name;
  }

  @Override
  public Carrier carry2(Peer peer)
  {
    try {
    int peerId = peer.getId();
    // Repeated calls for the same peer id return the carrier created the first time.
    if (carriers.find(peerId) == null) {
      carriers.store(peerId, factory.createCarrier(this, peer));
    }
    return (Carrier) carriers.find(peerId);
    }
    catch (Exception e){ throw new CryptoException(this, "carry()", e); }
  }

  @Override
  public void addStream2(int streamId)
  {
    try {
    // Only the first call for a stream id creates a buffer and tells the carriers; later calls do
    // nothing, so carriers created afterwards are not told of the stream here.
    if (streams.find(streamId) == null) {
      streams.store(streamId, factory.createStreamBuffer());
      Enumeration e = carriers.values();
      while (e.hasMoreElements()) {
        Carrier e2 = (Carrier) e.nextElement();
        // Carriers whose canReceive refuses the stream are logged and skipped, while the rest add
        // it.
        if (e2.canReceive(streamId) == false) {
          Log2.debug("MCastChannel[" + name + "].addStream(): not allowed to receive from " + streamId);
          continue;
        }
        e2.addStream(streamId);
      }
    }
    }
    catch (Exception e){ throw new CryptoException(this, "addStream()", e); }
  }
  
  @Override
  public StreamSink carryStream2(int streamId, int peerId, String name)
  {
    try {
    StreamBuffer stream = (StreamBuffer) streams.find(streamId);
    // Both the stream and the peer must already exist; the IllegalArgumentException is caught
    // below and surfaces as CryptoException.
    if (stream == null) {
      throw new IllegalArgumentException("stream " + streamId + " not found");
    }
    if (carriers.find(peerId) == null) {
      throw new IllegalArgumentException("peer " + peerId + " not found");
    }
    StreamSink queue = factory.createSink(name, peerId, stream, this.name);
    // Every call creates a new sink and hands it to the stream buffer through setSink.
    stream.setSink(queue);
    return queue;
    }
    catch (Exception e){ throw new CryptoException(this, "carryStream()", e); }
  }
  
  @Override
  public CarryPolicy getKind()
  {
    return kind;
  }
}
