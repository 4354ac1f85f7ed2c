/*
 * Merges epochs and data packets from several sinks into one current view. Only a strictly newer
 * epoch replaces the current one; it then prunes held packets whose key it does not contain and is
 * pushed to every registered sink. Data packets need a current epoch, are kept under their epoch
 * id when the epoch contains that id, and are passed to every sink either way. epochChannel
 * records which caller supplied the current epoch.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public class EpochAssembler implements StreamBuffer {
    private Epoch2 epoch = null;

    private IntKeyMap carried = new IntKeyMap();

    private IntKeyMap packets = new IntKeyMap();

    private int epochChannel = 0;

    public EpochAssembler() {
    }

    public void setSink(StreamSink sink) {
        if (sink != null) {
            int peerId = sink.getId();
            // Each sink id may be registered only once; a second sink with the same id is
            // rejected.
            StreamSink existing = (StreamSink) carried.find(peerId);
            if (existing != null) {
                throw new CryptoException(this, "Peer " + peerId
                        + " already carried");
            }
            carried.store(peerId, sink);
        }
    }

    public void enqueue(Packet2 msg, int channel) {
        if (msg == null) {
            throw new CryptoException(this, "Message cannot be null");
        }
        try {
            switch (msg.getType()) {
            case 1: // epoch
                pushEpoch((Epoch2) msg, channel);
                break;
            case 3: // data packet
                pushPacket((DataPacket) msg, channel);
                break;
            // Type 2, an epoch delta, is not accepted here; DeliveryState turns deltas into full
            // epochs before enqueueing them.
            default:
                throw new IllegalArgumentException("Unknown message type: "
                        + msg.getType());
            }
        }
        catch (Exception e) {
            throw new CryptoException(this, "Failed to push", e);
        }
    }

    /**
     * Packets stay held after drain, so repeated calls return them again until a newer epoch
     * prunes them.
     */
    public Vector drain() {
        Vector v = new Vector();
        try {
            Enumeration e = packets.elementValues();
            while (e.hasMoreElements()) {
                DataPacket buffer = (DataPacket) e.nextElement();
                v.addElement(buffer);
            }
        }
        catch (Exception e) {
            throw new CryptoException(this, "Failed to assemble packets ", e);
        }
        return v;
    }

    public Epoch2 getEpoch() {
        return epoch;
    }

    /**
     * DeliveryState compares this with its own peer id so that it does not pull back an epoch it
     * enqueued itself.
     */
    public int getLastId() {
        return epochChannel;
    }

    // population
    private void pushEpoch(Epoch2 e, int channel) {
        // With a current epoch id of 5, an incoming id 5 is ignored and id 6 replaces it, so equal
        // ids never trigger pruning or sink updates.
        if ((epoch == null) || epoch.getEpochId() < e.getEpochId()) {
            epoch = e;
            epochChannel = channel;
            try {
                // cleanup
                Enumeration et = packets.keyList();
                while (et.hasMoreElements()) {
                    int kd = ((IntBox) et.nextElement()).value;
                    if (!epoch.contains(kd)) {
                        packets.removeKey(kd);
                    }
                }
                Enumeration e2 = carried.elementValues();
                while (e2.hasMoreElements()) {
                    StreamSink s = (StreamSink) e2.nextElement();
                    s.pushEpoch(epoch);
                }
            }
            catch (Exception ex) {
                throw new CryptoException(this, "Failed to push epoch", ex);
            }
        }
    }

    /**
     * If there is an epoch, and if the epoch contains the data packet, then
     * hold a reference to it in the assembler. The packet is then handed on to
     * the carried sinks.
     * 
     * @param b
     * @param channel
     */
    private void pushPacket(DataPacket b, int channel) {
        try {
            if (epoch == null) {
                throw new Exception("Packet received without a current epoch");
            }
            if (epoch.contains(b.getEpochId())) {
                packets.store(b.getEpochId(), b);
            }
            Enumeration e = carried.elementValues();
            while (e.hasMoreElements()) {
                StreamSink s = (StreamSink) e.nextElement();
                s.pushData(b);
            }
        }
        catch (Exception e) {
            throw new CryptoException(this, "Failed to push packet", e);
        }
    }
}
