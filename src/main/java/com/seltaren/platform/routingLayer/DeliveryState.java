package com.seltaren.platform.routingLayer;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.foundation.colException.COLException;
import com.seltaren.foundation.utils.IntKeyedHashtable;
import com.seltaren.platform.transportLayer.ChannelUUId;

import java.util.Vector;

/**
 * A class represents a peer state to be put into the channel-specific policy
 * to work off on.
 */
public class DeliveryState implements IPeerState {
    /**
     * Constructs a state based on the given parameters. The parameter policy
     * must not be null.
     *
     * @param tag used to differentiate this state from others in logging
     * @param peerId identity of the attached peer
     * @param policy the channel-specific policy
     * @param chuu channel identity
     */
    public DeliveryState(String tag,
                         int peerId,
                         IDeliveryPolicy policy,
                         ChannelUUId chuu) {
        // Every push and every pull goes through the policy, so it is required up front.
        if (policy == null)
            throw new COLException(this, "Policy cannot be null");

        String id = chuu + "@" + tag + "_" + peerId;
        _logPrefix = "DeliveryState[" + id + "]: ";
        _peerId = peerId;
        _policy = policy;
        _chuu = chuu;
        // The EpochPeer is named with the same chuu@tag_peerId string used in the log prefix.
        _epochPeer = new EpochPeer(id);
    }

    /**
     * Implements the IPeerState interface.
     * @see IPeerState#getId()
     */
    public int getId() {
        return _peerId;
    }

    /**
     * Implements the IPeerState interface.
     * @see IPeerState#setListener(IEpochMessageListener)
     */
    public void setListener(IEpochMessageListener listener) {
        _listener = listener;
    }

    /**
     * Implements the IPeerState interface.
     * @see IPeerState#push(EpochMessage)
     */
    public void push(EpochMessage message) {
        try {
            if (message == null)
                throw new IllegalArgumentException("null message");

            switch (message.getType()) {
            case EpochMessage.eEpoch: // epoch
                _pushEpoch((Epoch)message);
                break;
            case EpochMessage.eDelta: // delta
                _pushDelta((EpochDelta)message);
                break;
            case EpochMessage.ePacket: // packet
                _pushPacket((EpochPacket)message);
                break;
            default:
                throw new IllegalArgumentException("Unknown message type: " + message.getType());
            }
        } catch (Exception e) {
            throw new COLException(this, "Failed to push on " + _chuu, e);
        }
    }

    /**
     * Implements the IPeerState interface.
     * @see IPeerState#pull(Vector)
     */
    public void pull(Vector vector) {
        try {
            // A new epoch is committed only while no commitment is outstanding. After that, ready
            // packets are drained one per loop until none remain.
            if (!_epochPeer.hasCommitment())
                _pullEpoch(vector);

            while (_pullPacket(vector))
                ;
        } catch (Exception e) {
            throw new COLException(this, "Failed to pull", e);
        }
    }

    /**
     * Implements the IPeerState interface.
     * @see IPeerState#handleEpoch(Epoch)
     */
    public void handleEpoch(Epoch epoch) {
        // The listener fires only for an epoch newer than the committed one and only when no
        // commitment is outstanding, the same condition under which pull would take it.
        if ((epoch != null) &&
            _epochIsNewer(epoch) &&
            !_epochPeer.hasCommitment()) {
            try {
                // Signal channel that it needs to run through its pull code
                if (_listener != null)
                    _listener.handleEpochMessage(_chuu);
            } catch (Exception e) {
                throw new COLException(this, "Failed to handle epoch ", e);
            }
        }
    }

    /**
     * Implements the IPeerState interface.
     * @see IPeerState#handlePacket(EpochPacket)
     */
    public void handlePacket(EpochPacket packet) {
        try {
            // A packet we need was fulfilled, which makes us a candidate for a pull
            if (packet != null && _epochPeer.fulfill(packet) && _listener != null)
                _listener.handleEpochMessage(_chuu);
        } catch (Exception e) {
            throw new COLException(this, "Failed to handle packet", e);
        }
    }

    /**
     * Implements the IPeerState interface.
     * @see IPeerState#getCommitted()
     */
    public Epoch getCommitted() {
        return _epochPeer.getEpoch();
    }

    /**
     * Implements the IPeerState interface.
     * @see IPeerState#getPacket(int)
     */
    public EpochPacket getPacket(int id) {
        EpochPacket packet = _policy.getPacket(id);
        // A packet still held by the policy takes precedence. Otherwise the copy committed to this
        // peer is returned.
        return (packet != null) ? packet : _epochPeer.getCommittedPacket(id);
    }

    /**
     * Implements the IPeerState interface.
     * @see IPeerState#toString()
     */
    public String toString() {
        return _logPrefix;
    }

    private boolean _epochIsNewer(Epoch epoch) {
        Epoch current = _epochPeer.getEpoch();
        return (current == null) || (epoch.getID() > current.getID());
    }

    private void _pushEpoch(Epoch epoch) {
        int stream = epoch.getStreamId();
        // This holds the last epoch pushed for the stream. It is used to drop stale repeats and as
        // the base that deltas apply to.
        Epoch last = (Epoch)_pushed.get(stream);

        if (last == null || !_purgeStale(last, epoch)) {
            _purging = false;
            _pushed.put(stream, epoch);
            // The policy can keep a newer epoch from another peer, so retention follows the
            // policy's current epoch, not the one just pushed.
            _policy.push(epoch, _peerId);

            // Retain the alive packets only in the peer state
            _epochPeer.retain(_policy.getEpoch().getAlive());
        }
    }

    private boolean _purgeStale(EpochMessage last, EpochMessage pushed) {
        int lastId = last.getID();
        int pushedId = pushed.getID();

        boolean purge = false;

        // An id at or below the last one is stale. With last 12, a push of 12 or 11 is dropped and
        // 13 passes.
        if (lastId >= pushedId) {
            purge = true;
            int type = pushed.getType() == EpochMessage.eEpoch ? 'E' : 'D';
            // The first stale push in a run logs at level 30 and later ones at 20, until a fresh
            // push resets _purging.
            Log.log(_purging ? 20 : 30,
                    _logPrefix + "pushed " + (char)type + pushedId +
                    " already has " + lastId);
            _purging = true;
        }

        return purge;
    }

    private void _pushDelta(EpochDelta delta) {
        Epoch epoch = null;
        int stream = delta.getStreamId();
        Epoch last = (Epoch)_pushed.get(stream);

        if (last == null) {
            // With no prior epoch, only a delta with no deletes can start the stream. Its add sets
            // become the whole epoch, and its reference is not checked.
            if (delta.workingDel.isEmpty() && delta.aliveDel.isEmpty())
                epoch = Epoch.fromDelta(delta);
            else
                _handleDeltaError("delete from non-exist ref", delta, null);
        } else {
            // Stale deltas are dropped before apply, so only newer ids are applied to the last
            // epoch.
            if (_purgeStale(last, delta))
                return;
            epoch = EpochManipulator.apply(delta, last);
        }

        if (epoch == null) // The delta does not apply to the last epoch
            _handleDeltaError("mismatching ref", delta, last);

        _purging = false;
        // The rebuilt full epoch is stored, so the next delta applies to it rather than to this
        // delta.
        _pushed.put(stream, epoch);
        _policy.push(epoch, _peerId);

        // Retain the alive packets only in the peer state
        _epochPeer.retain(_policy.getEpoch().getAlive());
    }

    private void _handleDeltaError(String msg, EpochDelta delta, Epoch last) {
        msg = _logPrefix + msg +
            " Delta[" + delta.getID() + "]: Ref=" + delta.reference +
            " stream=" + delta.getStreamId();

        if (last != null)
            msg += ", prev:" + last.getID() + " stream=" + last.getStreamId();
        // This always throws, and _pushDelta relies on that to stop after a bad delta.
        throw new COLException(this, msg);
    }

    /**
     * The uncommit must happen before the policy push. That push calls handlePacket on every
     * carried peer at once, so this peer's EpochPeer sees the uncommit before any fulfill for the
     * same id.
     */
    private void _pushPacket(EpochPacket packet) {
        // Uncommit the packet before handing it to the policy
        _epochPeer.uncommit(packet.getID());

        // Push packet to the policy
        _policy.push(packet, _peerId);
    }

    // Commit the policy's current epoch if it is newer than the committed one
    // and comes from another peer.
    private void _pullEpoch(Vector vector) {
        try {
            Epoch epoch = _policy.getEpoch();
            // An epoch this peer pushed itself is never pulled back to it.
            if (epoch != null && _policy.getEpochSource() != _peerId) {
                Epoch lastEpoch = _epochPeer.getEpoch();
                if (lastEpoch == null || epoch.getID() > lastEpoch.getID()) {
                    // Commit this epoch
                    _epochPeer.commit(epoch);
                    vector.addElement(epoch);

                    // Process the current set of packets for this epoch as
                    // 'newly' arrived so that they are delivered appropriately.
                    Vector packets = _policy.getPackets();
                    // Packets stored before this commit are fed through fulfill so they can become
                    // ready in this same pull.
                    if (packets != null) {
                        int count = packets.size();
                        for (int i = 0; i < count; ++i) {
                            EpochPacket packet = (EpochPacket)packets.elementAt(i);
                            _epochPeer.fulfill(packet);
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new COLException(this, "Failed to pull epoch", e);
        }
    }

    // Delivers one ready packet into the vector; returns false if none is ready.
    private boolean _pullPacket(Vector vector) {
        boolean pulled = true;
        // At most one packet is delivered per call. pull() loops on the return value to drain the
        // ready set.
        if (_epochPeer.isReadySetEmpty()) {
            pulled = false;
        } else {
            try {
                vector.addElement(_epochPeer.deliver(_epochPeer.ready()));
            } catch (Exception e) {
                throw new COLException(this, "Failed to pull packet", e);
            }
        }
        return pulled;
    }

    // Stream to last pushed epoch/delta
    private IntKeyedHashtable _pushed = new IntKeyedHashtable();

    private boolean _purging = false;

    private IEpochMessageListener _listener = null;

    // Immutable (final)
    private final String _logPrefix;
    private final int _peerId;
    private final IDeliveryPolicy _policy;
    private final ChannelUUId _chuu;

    // EpochPeer controls pull behavior: committed epoch and packet delivery.
    private EpochPeer _epochPeer;
}
