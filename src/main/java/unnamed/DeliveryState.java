package unnamed;

import java.util.Vector;

/**
 * Delivery state of one carried stream for a peer. Epochs, epoch deltas and
 * packets pushed to it are handed to the assembler, and the listener is told
 * when something new can be pulled.
 */
public class DeliveryState implements StreamSink {
    /**
     * Newest epoch per stream id. A delta is applied to the epoch stored here.
     */
    private IntKeyMap epochs = new IntKeyMap();
    private int peerId = 0;

    private EpochPeer tracker;
    private StreamBuffer assembler;
    private ChannelListener3 listener = null;
    private String label;
    private ChannelId peer;

    public DeliveryState(String channel, int id, StreamBuffer sb, ChannelId p) {
        if (sb == null) {
            throw new CryptoException(this, "Policy cannot be null");
        }
        label = "DeliveryState[ " + channel + "]: ";
        assembler = sb;
        peerId = id;
        peer = p;
        // The tracker decides which packets are pending, ready and delivered for this sink.
        tracker = new EpochPeer(channel);
    }

    public int getId() {
        return peerId;
    }

    public void setListener(ChannelListener3 list) {
        listener = list;
    }

    public void pushPacket(Packet2 msg) {
        try {
            if (msg == null) {
                throw new IllegalArgumentException("null message");
            }
            switch (msg.getType()) {
            case 1: // epoch
                pushEpoch2((Epoch2) msg);
                break;
            case 2: // epoch delta
                pushDelta((EpochDelta) msg);
                break;
            case 3: // data packet
                pushPacket((DataPacket) msg);
                break;
            default:
                throw new IllegalArgumentException("Unknown message type: "
                        + msg.getType());
            }
        }
        catch (Exception e) {
            throw new CryptoException(this, "Failed to push on " + peer, e);
        }
    }

    /**
     * A new epoch is pulled only when nothing is pending. Then ready packets are pulled until none
     * remain.
     */
    public void push(Vector v) {
        try {
            // pull end-to-end buffers from assembler pending tracker
            if (!tracker.hasPending()) {
                pullEpoch(v);
            }
            while (pullPacket(v)) {
                // continue till end
            }
        }
        catch (Exception e) {
            throw new CryptoException(this, "Failed to pull", e);
        }
    }

    /**
     * The listener is called only for an epoch newer than the tracker's current one, and only
     * while nothing is pending.
     */
    public void pushEpoch(Epoch2 e) {
        // If the epoch is new and there is no pending packet then we need to
        // tell the listener. Next refresh will trigger the pull.
        if (e != null) {
            if (isNewerEpoch(e) && !tracker.hasPending()) {
                if (listener == null) {
                    Log2.debug(label + " No listener, discarding Epoch for "
                            + peer);
                } else {
                    try {
                        listener.onChannelUpdate(peer);
                    }
                    catch (Exception ex) {
                        throw new CryptoException(this,
                                "Failed to handle epoch ", ex);
                    }
                }
            }
        }
    }

    public void pushData(DataPacket b) {
        try {
            if (b != null) {
                // The listener is called only when the tracker accepts the packet.
                if (tracker.accept(b)) {
                    if (listener == null) {
                        Log2.debug(label + " No listener, discarding Epoch packet for "
                                + peer);
                    } else {
                        listener.onChannelUpdate(peer);
                    }
                }
            }
        }
        catch (Exception e) {
            throw new CryptoException(this, "Failed to handle packet", e);
        }
    }

    private boolean isNewerEpoch(Epoch2 e) {
        Epoch2 current = tracker.getCurrentEpoch();
        return current == null
                || e.getEpochId() > current.getEpochId();
    }

    // deliver the epoch to the assembler and keep the newest one per stream
    private void pushEpoch2(Epoch2 e) {
        // peerId is passed as the channel, so the assembler can tell later which sink sourced the
        // epoch.
        assembler.enqueue(e, peerId);
        int k = e.getStreamId();
        Epoch2 stored = (Epoch2)epochs.find(k);
        // Only a strictly newer epoch id replaces the stored reference for the stream.
        if ( stored==null || e.getEpochId() > stored.getEpochId()) {
            epochs.store(k, e);
        }
        // The assembler's current epoch is used, and it may be newer than e because older epochs
        // are dropped there.
        tracker.setDone(assembler.getEpoch().merged());
    }

    private void pushDelta(EpochDelta d) {
        int k = d.getStreamId();
        Epoch2 current = (Epoch2)epochs.find(k);
        Epoch2 res = null;
        if (current==null) {
            // without a reference epoch the delta may only add
            if (d.workingDel.isEmpty() && d.aliveDel.isEmpty()) {
                res = Epoch2.fromDelta(d);
            }
            else {
                throw new CryptoException(this, "Delta deletes from "
                        + "non-exist ref");
            }
        }
        else {
            res = EpochDeltaApplier.applyDelta(d, current);
        }
        assembler.enqueue(res, peerId);
        // The result is stored without the newer-id check that pushEpoch2 makes.
        epochs.store(k, res);
        tracker.setDone(assembler.getEpoch().merged());
    }

    // acknowledge the packet's epoch and hand the packet to the assembler
    private void pushPacket(DataPacket b) {
        // The epoch is acknowledged to the tracker before the assembler sees the packet.
        tracker.acknowledge(b.getEpochId());
        assembler.enqueue(b, peerId);
    }

    // pull an epoch if there is a current epoch that is new
    private void pullEpoch(Vector v) {
        try {
            // At construction time the buffer may not have a current epoch.
            // Even if there is an epoch it's channel might be
            // locally-sourced in which case we return to avoid applying it to
            // itself.
            Epoch2 current = assembler.getEpoch();
            // Skipped when this sink sourced the current epoch itself, so it is not applied to
            // itself.
            if (current != null && assembler.getLastId() != peerId) {
                // Only pull if the epoch is new
                Epoch2 last = tracker.getCurrentEpoch();
                // Only a strictly newer epoch is added to the output. The packets it covers are
                // then offered to the tracker.
                if (last == null || current.getEpochId() > last.getEpochId()) {
                    tracker.setEpoch(current);
                    v.addElement(current);

                    // Add the packets that fit the current epoch.
                    Vector vec = assembler.drain();
                    if (vec != null) {
                        int sz = vec.size();
                        for (int i = 0; i < sz; i++) {
                            DataPacket db = (DataPacket) vec.elementAt(i);
                            tracker.accept(db);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            throw new CryptoException(this, "Failed to pull epoch", e);
        }
    }

    // returns true when a packet was delivered
    private boolean pullPacket(Vector v) {
        boolean more = false;
        if (tracker.hasReady()) {
            try {
                v.addElement(tracker.deliver2(tracker.getReadyCount()));
                more = true;
            }
            catch (Exception e) {
                throw new CryptoException(this, "Failed to pull packet", e);
            }
        }
        return more;
    }
}
