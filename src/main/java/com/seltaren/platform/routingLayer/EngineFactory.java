package com.seltaren.platform.routingLayer;

import com.seltaren.platform.transportLayer.ChannelUUId;

/**
 * Defines how to create engine specific objects
 */
public class EngineFactory implements IEngineFactory {
    /**
     * Implements the IEngineFactory interface.
     * @see IEngineFactory#createEngine()
     */
    public IMCastEngine createEngine() {
        // Each factory method returns a new object on every call; nothing is cached or shared
        // between calls.
        return new MCastEngine();
    }

    /**
     * Implements the IEngineFactory interface.
     * @see IEngineFactory#createPolicy()
     */
    public IDeliveryPolicy createPolicy() {
        return new DeliveryPolicy();
    }

    /**
     * Implements the IEngineFactory interface.
     * @see IEngineFactory#createPeer(int, int, boolean)
     */
    public IMCastPeer createPeer(int anchor, int id, boolean router) {
        return new MCastPeer(anchor, id, router);
    }

    /**
     * Implements the IEngineFactory interface.
     * @see IEngineFactory#createChannel(ChannelUUId, DeliveryProperties)
     */
    public IMCastChannel createChannel(ChannelUUId id, DeliveryProperties properties) {
        // The channel receives this factory, through which it can create the policy, carry states
        // and peer states above.
        return new MCastChannel(id, properties, this);
    }

    /**
     * Implements the IEngineFactory interface.
     * @see IEngineFactory#createUserPeer(IMCastPeer, IMCastEngine)
     */
    public IUserPeer createUserPeer(IMCastPeer peer, IMCastEngine engine) {
        return new UserPeer(peer, engine, this);
    }

    /**
     * Implements the IEngineFactory interface.
     * @see IEngineFactory#createCarry(IMCastChannel, IMCastPeer)
     */
    public ICarryState createCarry(IMCastChannel channel, IMCastPeer peer) {
        return new CarryState(channel, peer);
    }

    /**
     * Implements the IEngineFactory interface.
     * @see IEngineFactory#createPeerState(String, int, IDeliveryPolicy, ChannelUUId)
     */
    public IPeerState createPeerState(String type,
                                      int peerId,
                                      IDeliveryPolicy policy,
                                      ChannelUUId chuu) {
        // The type string becomes the tag in the state's log prefix, for example User or Network
        // when called from CarryState.
        return new DeliveryState(type, peerId, policy, chuu);
    }
}
