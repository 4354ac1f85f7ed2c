/*
 * Tracks one channel's carried streams for one peer configuration, keeping a StreamSink per stream
 * id in carries. Packets pushed in are routed by stream id to their sink, which is created the
 * first time that id is seen, and drain gathers output from every sink only while setEnabled(true)
 * is in force. The listener is shared: setListener forwards it to each existing sink and
 * getOrCreateCarry hands it to each new one, so sinks get it whichever of the two runs first.
 * canReceive and canSend answer from the channel's CarryPolicy, using a different test for ordered
 * and unordered peers.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public class CarryState implements Carrier {
    private Channel3 carryContext;

    private Peer carryConfig;

    private ChannelListener3 listener = null;

    private ChannelId peer;

    private IntKeyMap carries = new IntKeyMap();

    private int channel;

    private boolean active = false;

    private CarryPolicy policy;

    private String kind;

    private String logPrefix;

    public CarryState(Channel3 c, Peer p) {
        carryContext = c;
        carryConfig = p;
        // The peer's priority is used as this side's local id in the policy checks of canReceive
        // and canSend.
        channel = carryConfig.getPriority();
        peer = c.getName();
        policy = carryContext.getKind();
        kind = carryConfig.isOrdered() ? "Network" : "User";
        logPrefix = "CarryState[" + kind + "]: ";
    }

    public void setListener(ChannelListener3 listener) {
        // Setting the same listener again, null over null included, changes nothing.
        if (this.listener == listener) {
            Log2.debug(logPrefix + "ignore duplicate listener for " + peer);
            return;
        }
        // Swapping one non-null listener for another is an error: unordered peers throw, while
        // ordered peers only log it and go on with the replacement.
        if (listener != null && this.listener != null) {
            String msg = logPrefix + "replacing listener for " + peer;
            if (!carryConfig.isOrdered()) {
                throw new CryptoException(this, msg);
            } else {
                Log2.error(msg);
            }
        }
        Enumeration e = carries.elementValues();
        while (e.hasMoreElements()) {
            StreamSink s = (StreamSink) e.nextElement();
            s.setListener(listener);
        }
        this.listener = listener;
    }

    /**
     * When enabled, the listener is told of an update on the peer right away.
     * While disabled, drain() returns null.
     */
    public void setEnabled(boolean enable) {
        active = enable;
        if (active && listener != null) {
            listener.onChannelUpdate(peer);
        }
    }

    /**
     * Process a stream of messages.
     * 
     * @param buffers
     */
    public void push2(Vector buffers) {
        try {
            for (int i = 0; i < buffers.size(); i++) {
                Packet2 buffer = (Packet2)buffers.elementAt(i);
                pushPacket(buffer);
            }
        }
        catch (Exception e) {
            throw new CryptoException(this, "push()", e);
        }
    }

    public void pushPacket(Packet2 b) {
        try {
            int id = b.getStreamId();
            StreamSink sink = (StreamSink) carries.find(id);
            // A stream id not seen before is registered with the channel and given a sink before
            // the packet is delivered.
            if (sink == null) {
                carryContext.addStream(id);
                sink = getOrCreateCarry(id);
            }
            sink.pushPacket(b);
        }
        catch (Exception e) {
            throw new CryptoException(this, "pushMessage()", e);
        }
    }

    public Vector drain() {
        // Callers must tell a null result, meaning disabled, apart from an empty Vector, meaning
        // enabled with nothing pending.
        if (!active) {
            return null;
        }
        Vector v = new Vector();
        try {
            Enumeration e = carries.elementValues();
            while (e.hasMoreElements()) {
                StreamSink s = (StreamSink) e.nextElement();
                s.push(v);
            }
        }
        catch (Exception e) {
            throw new CryptoException(this, "pull()", e);
        }
        return v;
    }

    public void addStream(int id) {
        if (canReceive(id)) {
            getOrCreateCarry(id);
        } else {
            Log2.debug(logPrefix + "cannot receive from " + id + " on channel "
                    + peer);
        }
    }

    public boolean canReceive(int id) {
        boolean canReceive;
        if (carryConfig.isOrdered()) {
            // ordered channels only check the receivable filter
            canReceive = policy.isReceivable(peer, id);
        } else {
            // otherwise the carry policy decides
            canReceive = policy.isCarryAllowed(channel, peer, id);
        }
        return canReceive;
    }

    public boolean canSend(int id) {
        boolean canSend;
        if (carryConfig.isOrdered()) {
            // With a policy in ONE_TO_ONE mode (bits 2|4), only id == peer.group is receivable and
            // the effective peer is peer.group, so an ordered peer may send on that group unless
            // the group equals its own priority.
            canSend = policy.isReceivable(peer, id)
                    && policy.effectivePeer(peer, id) != channel;
        } else {
            canSend = policy.isCurrent(channel, peer, id);
        }
        return canSend;
    }

    private StreamSink getOrCreateCarry(int id) {
        StreamSink s = (StreamSink) carries.find(id);
        if (s == null) {
            try {
                s = carryContext.carryStream(id, carryConfig.getId(), kind);
                s.setListener(listener);
            }
            catch (Exception e) {
                throw new CryptoException(this, "Carry stream: ", e);
            }
            carries.store(id, s);
        }
        return s;
    }
}
