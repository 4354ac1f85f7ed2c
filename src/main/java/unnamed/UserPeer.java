/*
 * Application-facing peer that sends epochs and packets through its peer's per-channel carriers
 * and rebuilds received traffic into EpochState records kept per channel and per stream. Incoming
 * updates arrive through onChannelUpdate: an epoch sets which packet ids are still expected, each
 * expected data packet is buffered and marked delivered, and once nothing is left expected, stale
 * packets are pruned and the channel's epoch listener is told. Sends check that the carrier allows
 * the stream and that epochs move forward. Packet ids come from one counter shared by all
 * channels, epoch ids from one counter per channel.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public class UserPeer
  implements ChannelListener3, UserPeerApi
{
  /**
   * Shared by every channel; sendPacket raises it to the highest id sent, so nextPacketId2 does
   * not reissue it. Example: counter 3, send id 7, next id is 8.
   */
  private int lastPacketId = 0;
  private ChannelTable epochCounters    = new ChannelTable(); // {IntBox}
  private ChannelTable streamStates     = new ChannelTable(); // {IntKeyMap {EpochState}}
  private ChannelTable epochListeners   = new ChannelTable();
  private Peer peer;
  private ChannelManager2 channels;
  private StreamFactory factory;
  
  public UserPeer(Peer peer, ChannelManager2 channels, StreamFactory ctx)
  {
    this.peer     = peer;
    this.channels = channels;
    this.factory  = ctx;
  }
  
  @Override
  public void setEpochListener(ChannelId channel, EpochListener listener)
  {
    // A null listener unsubscribes the channel.
    if (listener == null) {
      epochListeners.remove(channel);
    } else {
      epochListeners.put(channel, listener);
    }
  }
  // +++++++++++++++++++++++++++++++++ CHANNEL MUTATION +++++++++++++++++++++++++++++++++ //
  
  @Override
  public void createChannel2(ChannelId channelId, CarryPolicy scope)
  {
    try {
      // The channel is built and registered only once per id; registering makes each peer carry
      // it, after which this peer's carrier reports updates here. A peer without that carrier
      // fails and is wrapped as CryptoException.
      if (channels.getChannel(channelId) == null) {
        Channel3 channel = factory.createChannel(channelId, scope);
        channels.addChannel2(channel);
      }
      peer.getCarrier(channelId).setListener(this);
    }
    catch (Exception e){ throw new CryptoException(this, "createChannel()", e); }
  }
  

  
  // +++++++++++++++++++++++++++++++++ STREAM I/O +++++++++++++++++++++++++++++++++ //
  @Override
  public void sendEpoch2(Epoch2 epoch, ChannelId channelId)
  {
    Carrier carrier = requireStream(channelId, epoch.getStreamId());
    EpochState state = getState(channelId, epoch.getStreamId());
    int epochId = epoch.getEpochId();
    // Example: after epoch 5 was sent, 5 or 3 throws and 6 passes; ids of 0 or below skip the
    // check.
    if (state.lastEpoch != null &&
        epochId > 0 &&
        epochId <= state.lastEpoch.getEpochId()) {
      throw new IllegalArgumentException("UserPerr: send duplicate Epoch " + epochId);
    }
    
    // lastEpoch is recorded before the push, so it counts as sent even if the push then fails.
    state.lastEpoch = epoch;
    try {
      carrier.pushPacket(epoch);
    }
    catch(Exception e) { throw new CryptoException(this, "sendEpoch()", e); }
  }
  
  @Override
  public void sendPacket(DataPacket packet, ChannelId channelId)
  {
    int epochId = packet.getEpochId();
    Carrier carrier = requireStream(channelId, packet.getStreamId());
    
    if (carrier == null) {
      throw new IllegalArgumentException("Unknown ChannelUUId");
    }
    if (!carrier.canSend(packet.getStreamId())) {
      throw new IllegalArgumentException("Can't push() on this streamId");
    }
    EpochState state = getState(channelId, packet.getStreamId());
    
    if (state.lastEpoch == null) {
      throw new IllegalArgumentException( "No epoch was pushed yet." );
    }
    
    // The packet's epoch id serves as its packet id and must belong to the last epoch sent, tested
    // through Epoch2.contains.
    if (state.lastEpoch.contains(packet.getEpochId()) == false) {
      throw new IllegalArgumentException( "Packet is not part of current alive set");
    }
    
    try {
      carrier.pushPacket(packet);
    }
    catch(Exception e) { throw new CryptoException(this, "sendEpoch()", e); }
    
    // The counter moves only after a successful push.
    if (lastPacketId < epochId) {
      lastPacketId = epochId;
    }
  }
  
  /**
   * @return null if no such packet is buffered
   */
  @Override
  public DataPacket getPacket(ChannelId channelId, int streamId, int packetId)
  {
    // getState creates empty state for an unseen channel or stream, so such a lookup adds entries
    // and returns null.
    return (DataPacket) getState(channelId, streamId).packets.find(packetId);
  }
  
  @Override
  public int nextPacketId2(ChannelId channelId)
  {
    lastPacketId++;
    // Past Integer.MAX_VALUE the counter wraps negative and this throws; the counter stays
    // negative.
    if (lastPacketId < 0) {
      throw new CryptoException(this, "nextPacketId() caused packet id to overflow.");
    }
    return lastPacketId;
  }
  
  @Override
  public int nextEpochId(ChannelId channelId)
  {
    IntBox id = (IntBox) epochCounters.get(channelId);
    // A channel's first call returns 1, then 2, 3 and so on.
    return advanceEpoch(id, channelId);
  }
  // ---------------------------- CHANNEL LISTENER ---------------------------- //
  
  @Override
  public void onChannelUpdate(ChannelId channel)
  {
    Carrier carrier = peer.getCarrier(channel);
    Vector  updates = carrier.drain();
    if (updates == null || updates.size() == 0) {
      return;
    }
    
    for (int i = 0; i < updates.size(); i++) {
      Packet2 el = (Packet2) updates.elementAt(i);
      if (el == null) {
        continue;
      }
      // Every update's stream gets a state, created on first sight.
      EpochState state = getState(channel, el.getStreamId());
      switch (el.getType()) {
        case 1: {
          Epoch2 update = (Epoch2) el;
          state.currentEpoch  = update;
          // Here ready means still expected: working {1,2,3} with delivered {2} gives ready {1,3}.
          if (update.workingSet != null && update.workingSet.size() != 0) {
            state.ready = update.workingSet.difference(state.delivered);
          } else {
            state.ready.clear();
          }
          break;
        }
        case 3: {
          DataPacket msg = (DataPacket) el;
          int id = msg.getEpochId();
          // An unexpected or repeated packet id is skipped by continue, which also skips the
          // completion check.
          if (state.ready.remove(id) == false) {
            continue;
          }
          
          // ready -> delivered
          state.packets.store(id, msg);
          state.delivered.add(id);
          break;
        }
      }
      // Runs after every epoch, accepted packet or other type, so an epoch whose ids were all
      // delivered earlier completes at once.
      handleEpochMessage(channel, state);
    }
  }

  // ------------------------------- PRIVATE ------------------------------- //
  
  /**
   * Removes buffered packets that are not in the merged set of the current epoch.
   */
  private void pruneStale(EpochState state)
  {
    IntSet merged = state.currentEpoch.merged();
    
    // A null merged set drops every buffered packet; otherwise only ids in it are kept.
    if (merged == null) {
      state.packets.removeAll();
      return;
    }
    
    Enumeration e = state.packets.keyList();
    while (e.hasMoreElements()) {
      IntBox id = (IntBox) e.nextElement();
      if (!merged.contains(id.value)) {
        state.packets.discard(id);
      }
    }
  }
  
  private void handleEpochMessage(ChannelId channel, EpochState state)
  {
    // epoch complete once nothing is left to wait for
    if (state.ready.isEmpty()) {
      pruneStale(state);
      
      // Listener errors are logged, not thrown, so the remaining updates are still processed.
      EpochListener listener = (EpochListener) epochListeners.get(channel);
      if (listener != null) {
        try {
          listener.onEpoch(state.currentEpoch);
        }
        catch (Exception e) {
          Log2.error("UserPeer._handleEpochMessage(): Unable to process update: " + e);
        }
      }
    }
  }
  
  // +++++++++++++++++++++++++++++++++ MISC HELPERS ++++++++++++++++++++++++++++++++++ //
  // +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ //
  
  private Carrier requireStream(ChannelId channelId, int streamId)
  {
    // sendEpoch2 uses this too, so epochs also need send permission on their stream.
    Carrier carrier = peer.getCarrier(channelId);
    if (carrier == null) {
      throw new IllegalArgumentException("Unknown ChannelUUId");
    }
    if (!carrier.canSend(streamId)) {
      throw new IllegalArgumentException("Can't push() on stream " + streamId);
    }
    return carrier;
  }
  
  private EpochState getState(ChannelId channelId, int streamId)
  {
    IntKeyMap streams = (IntKeyMap) streamStates.get(channelId);
    if (streams == null) {
      streams = new IntKeyMap();
      streamStates.put(channelId, streams);
    }
    EpochState state = (EpochState) streams.find(streamId);
    if (state == null) {
      state = new EpochState();
      streams.store(streamId, state);
    }
    return state;
  }
  
  private int advanceEpoch(IntBox id, ChannelId channel)
  {
    if (id == null) {
      // A channel's counter starts at 1; later calls increment and throw once it wraps negative.
      id = new IntBox(1);
      epochCounters.put(channel, id);
    }
    else {
      id.value++;
      if (id.value < 0) {
        throw new CryptoException(this, "Next epoch id caused epoch id to overflow.");
      }
    }
    return id.value;
  }

}
