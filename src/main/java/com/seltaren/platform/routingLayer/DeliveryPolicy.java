package com.seltaren.platform.routingLayer;

import com.seltaren.foundation.colException.COLException;
import com.seltaren.foundation.utils.IntKeyedHashtable;
import com.seltaren.foundation.utils.IntegerValue;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class implements a simple policy to deliver epochs from multiple
 * streams.
 * <p>
 * This policy delivers epochs based on their sequence number ({@link Epoch#getID()})
 * regardless the identities of the streams that they belong. It will simply deliver
 * the newest epoch of all.
 */
public class DeliveryPolicy implements IDeliveryPolicy {

    /**
     * Implements the IDeliveryPolicy interface.
     * @see IDeliveryPolicy#carry(IPeerState)
     */
    public void carry(IPeerState state) {
        // A null state is ignored. A second state with the same id is rejected, so each peer id
        // drives this policy only once.
        if (state != null) {
            int id = state.getId();
            IPeerState previous = (IPeerState)_peers.get(id);
            if (previous != null)
                throw new COLException(this, "Peer " + id + " already carried");
            _peers.put(id, state);
        }
    }

    /**
     * Implements the IDeliveryPolicy interface.
     * @see IDeliveryPolicy#push(EpochMessage, int)
     */
    public void push(EpochMessage message, int who) {
        if (message == null)
            throw new COLException(this, "Message cannot be null");

        try {
            // Only epochs (1) and packets (3) are accepted here. Deltas (2) must already be
            // rebuilt into full epochs before they reach the policy.
            switch (message.getType()) {
            case EpochMessage.eEpoch: // epoch
                _pushEpoch((Epoch)message, who);
                break;
            case EpochMessage.ePacket: // packet
                _pushPacket((EpochPacket)message, who);
                break;
            default:
                throw new IllegalArgumentException("Unknown message type: " + message.getType());
            }
        } catch (Exception e) {
            throw new COLException(this, "Failed to push", e);
        }
    }

    /**
     * Implements the IDeliveryPolicy interface.
     * @see IDeliveryPolicy#getPacket(int)
     */
    public EpochPacket getPacket(int id) {
        return (EpochPacket)_packets.get(id);
    }

    /**
     * Implements the IDeliveryPolicy interface.
     * @see IDeliveryPolicy#getPackets()
     */
    public Vector getPackets() {
        // A fresh vector is returned, so callers can change it without touching the stored
        // packets.
        Vector rtn = new Vector();
        try {
            for (Enumeration packets = _packets.elements(); packets.hasMoreElements(); )
                rtn.addElement((EpochPacket)packets.nextElement());
        } catch (Exception e) {
            throw new COLException(this, "Failed to assemble packets ", e);
        }
        return rtn;
    }

    /**
     * Implements the IDeliveryPolicy interface.
     * @see IDeliveryPolicy#getEpoch()
     */
    public Epoch getEpoch() {
        return _epoch;
    }

    /**
     * Implements the IDeliveryPolicy interface.
     * @see IDeliveryPolicy#getEpochSource()
     */
    public int getEpochSource() {
        // This is 0 until the first epoch is accepted.
        return _epochSrc;
    }

    /**
     * Defines how to push an epoch to this policy.
     *
     * @param epoch the pushed Epoch
     * @param who the source from which the epoch is pushed
     */
    private void _pushEpoch(Epoch epoch, int who) {
        // Epoch id must be increasing, except the first time: _epoch is null
        if (_epoch != null &&
            _epoch.getID() >= epoch.getID())
            return;

        // Overwrite
        _epoch = epoch;
        // The source is recorded so that a peer state can avoid pulling back an epoch it pushed
        // itself. An id at or below the current one returns earlier: with current 7, pushing 7 or
        // 6 changes nothing and notifies nobody.
        _epochSrc = who;

        // Clean up stale states
        try {
            // Cleanup states: too old packet states
            for (Enumeration packets = _packets.keys(); packets.hasMoreElements(); ) {
                // Packets the new epoch no longer references are dropped. For example, with a new
                // epoch whose working set is {4,5}, stored packets 3 and 5 leave only 5.
                int id = ((IntegerValue)packets.nextElement()).value;
                if (!_epoch.isAlive(id))
                    _packets.remove(id);
            }

            // Notify all peers whom I carry
            for (Enumeration peers = _peers.elements(); peers.hasMoreElements(); ) {
                // Every carried peer is told, including the one that pushed the epoch.
                IPeerState peer = (IPeerState)peers.nextElement();
                peer.handleEpoch(_epoch);
            }
        } catch (Exception e) {
            throw new COLException(this, "Failed to push epoch", e);
        }
    }

    /**
     * Defines how to push a packet to this policy.
     *
     * @param packet pushed EpochPacket
     * @param who the source from which the packet is pushed
     */
    private void _pushPacket(EpochPacket packet, int who) {
        try {
            // No epoch yet, wait for it
            if (_epoch == null) {
                // A packet that arrives before any epoch fails the push; it is not kept.
                throw new Exception("Packet received without a current epoch");
            }

            // Store the packet state if the current epoch reports it alive
            if (_epoch.isAlive(packet.getID()))
                _packets.put(packet.getID(), packet);

            // Notify all depending peers whom I carry
            for (Enumeration peers = _peers.elements(); peers.hasMoreElements(); ) {
                // Peers are notified even when the packet was not stored because the current epoch
                // does not reference it.
                IPeerState peer = (IPeerState)peers.nextElement();
                peer.handlePacket(packet);
            }
        } catch (Exception e) {
            throw new COLException(this, "Failed to push packet", e);
        }
    }

    // Packet states
    private IntKeyedHashtable _packets = new IntKeyedHashtable();

    // Peers to drive on this policy
    private IntKeyedHashtable _peers = new IntKeyedHashtable();

    // Current delivered epoch / source
    private Epoch _epoch = null;
    private int _epochSrc = 0;
}
