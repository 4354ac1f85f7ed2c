/*
 * Default StreamFactory that binds each component the channel layer asks for to one concrete
 * class. Channels and user peers are given this factory itself, so the components they build in
 * turn come from the same set of classes.
 */
package unnamed;

public class DefaultComponentFactory implements StreamFactory {

    /**
     * Each call returns a new instance, and nothing is cached between calls.
     */
    public ChannelManager2 createChannelManager() {
        return new ChannelRegistry2();
    }

    public StreamBuffer createStreamBuffer() {
        return new EpochAssembler();
    }

    public Peer createPeer(int groupId, int channelId, boolean ordered) {
        return new PeerState(groupId, channelId, ordered);
    }
    
    public Channel3 createChannel(ChannelId channelId, CarryPolicy policy) {
        return new MulticastChannel(channelId, policy, this);
    }

    public UserPeerApi createUserPeer(Peer peer, ChannelManager2 cm) {
        return new UserPeer(peer, cm, this);
    }
    
    public Carrier createCarrier(Channel3 carryContext, Peer carryConfig) {
        return new CarryState(carryContext, carryConfig);
    }

    public StreamSink createSink(String label, int peerId,
            StreamBuffer assembler, ChannelId peer) {
        return new DeliveryState(label, peerId, assembler, peer);
    }
    
}
