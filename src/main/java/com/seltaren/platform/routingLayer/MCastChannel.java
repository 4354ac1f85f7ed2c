/*
 * Multicast channel that joins peers and streams: each peer gets one carry state from the factory,
 * and each stream gets one delivery policy. Adding either a peer or a stream subscribes the carry
 * to every stream, old and new, that the carry says it can receive. carryStream then creates a
 * per-peer state for one stream and registers it with that stream's policy. Every failure is
 * rethrown as a COLException naming the method.
 */
package com.seltaren.platform.routingLayer;

import com.seltaren.foundation.colException.COLException;
import com.seltaren.foundation.utils.IntKeyedHashtable;
import com.seltaren.foundation.utils.IntegerValue;
import com.seltaren.platform.transportLayer.ChannelUUId;

import java.util.Enumeration;

public class MCastChannel implements IMCastChannel {
  /**
   * Maps peer id to that peer's ICarryState.
   */
  private IntKeyedHashtable _peers = new IntKeyedHashtable();
  /**
   * Maps stream id to the IDeliveryPolicy created for it.
   */
  private IntKeyedHashtable _streams = new IntKeyedHashtable();
  private ChannelUUId _chuu;
  private DeliveryProperties _props;
  private IEngineFactory _factory;

  /**
   * Creates a channel
   * @param aChuuid A channel unique id
   * @param aProps  channel properties
   * @param aFactory an engine factory for creating
   * carry state, policy, peer state
   */
  public MCastChannel(ChannelUUId aChuuid, DeliveryProperties aProps, IEngineFactory aFactory) {
    _chuu = aChuuid;
    _props = aProps;
    _factory = aFactory;
  }

  public ChannelUUId getId() {
    return _chuu;
  }

  public ICarryState carry(IMCastPeer aPeer) {
    try {
      int peerId = aPeer.getId();
      ICarryState carry = (ICarryState)_peers.get(peerId);
      // A repeated call for the same peer id returns the stored carry and does not resubscribe
      // streams.
      if (carry == null) {
        carry = _factory.createCarry(this, aPeer);
        // Stored before subscribing, so the peer is already known if carryStream is called back
        // during carryStream(streamId).
        _peers.put(peerId, carry);
        Enumeration allStreams = _streams.keys();
        int streamId;
        while (allStreams.hasMoreElements()) {
          streamId = ((IntegerValue)allStreams.nextElement()).value;
          if (carry.canReceive(streamId)) {
            carry.carryStream(streamId);
          }
        }

      }
      return carry;
    }
    catch (Exception ex) {
      throw new COLException(this, "carry()", ex);
    }
  }

  public void addStream(int aStream) {
    try {
      // Adding a stream twice is ignored, keeping the first policy and its carried peer states.
      if (_streams.get(aStream) == null) {
        _streams.put(aStream, _factory.createPolicy());
        Enumeration peerCarry = _peers.elements();
        ICarryState carry;
        // Peers already present learn of the new stream here; peers added later get it in carry().
        while (peerCarry.hasMoreElements()) {
          carry = (ICarryState)peerCarry.nextElement();
          if (carry.canReceive(aStream)) {
            carry.carryStream(aStream);
          }

        }

      }
    }
    catch (Exception ex) {
      throw new COLException(this, "addStream()", ex);
    }
  }

  /**
   * Both the stream and the peer must already be registered; otherwise the
   * IllegalArgumentException is wrapped in a COLException.
   */
  public IPeerState carryStream(int aStreamId, int aPeerId, String aLabel) {
    try {
      IDeliveryPolicy policy = (IDeliveryPolicy)_streams.get(aStreamId);
      if (policy == null) {
        throw new IllegalArgumentException("stream " + aStreamId + " not found");
      }
      if (_peers.get(aPeerId) == null) {
        throw new IllegalArgumentException("peer " + aPeerId + " not found");
      }
      IPeerState peerState = _factory.createPeerState(aLabel,
              aPeerId,
              policy,
              this._chuu);
      policy.carry(peerState);
      return peerState;
    }
    catch (Exception ex) {
      throw new COLException(this, "carryStream()", ex);
    }
  }

  public DeliveryProperties getProperties() {
    return this._props;
  }
}
