/*
 * Records flow-control requests per channel for one server and sends them in batches. requestFlow
 * turns a policy into a FlowControlMessage with left and right flow values and stores it in
 * pendingFlows. flush writes every pending message into one buffer, but only while sync is
 * enabled. start joins the local and remote control channels and flushes; readPacket marks
 * matching entries as acknowledged and enables carriers. onEpoch sets ready once both
 * control-channel messages are inactive; after that each request flushes at once. bind must run
 * before start.
 */
package unnamed;

import com.seltaren.foundation.utils.DataBuffer;

import java.io.DataInput;
import java.util.Enumeration;

public 
class FlowControlHandler extends BaseStateMgr
{
    /**
     * Peer set by bind; carriers are enabled through it.
     */
    private Peer channelTable = null;
    /**
     * One message per channel. Nothing here removes entries, so each flush writes every message
     * recorded so far.
     */
    private ChannelTable pendingFlows = new ChannelTable();
    
    /**
     * Stays false until onEpoch sees both control channels settled; until then requestFlow only
     * records.
     */
    private boolean ready = false;
    /**
     * EpSession turns it off on a disconnect and back on after a reconnect; flush does nothing
     * while it is false.
     */
    private boolean syncEnabled = true;

    public 
    FlowControlHandler(SessionHost session, int reqgroup)
    {
        super(0, reqgroup, 1);
        this.attach(session);
    }

    /**
     * Replaces the inherited local channel with the one recorded from the join response.
     */
    public 
    void bind(Peer peer, ChannelId localChannel)
    {
        this.channelTable = peer;
        this.localChannel = localChannel;
    }

    /**
     * On enable it flushes only if some pending message still has an open request; disabling only
     * stops future flushes.
     */
    public 
    void setSyncEnabled(boolean enabled) 
    {
        syncEnabled = enabled;

        if (enabled) 
        {
            Enumeration flows = pendingFlows.values();
            boolean active = false;

            while (flows.hasMoreElements()) {
                FlowControlMessage flow = (FlowControlMessage)flows.nextElement();
                if (flow.isActive()) {
                    active = true;
                }
            }

            Log2.debug("P2PCC sync: " + active);

            if (active) 
            {
                flush();
            }
        }
    }

    /**
     * The first request for a channel wins; later ones are ignored. Control channels get local and
     * remote values with no request. Any other channel gets local and request values, and remote
     * stays 0 until the server acknowledges.
     */
    public 
    void requestFlow(
        ChannelId channelId, 
        CarryPolicy props, 
        boolean advertise, 
        IntSet firstEpochs, 
        IntSet secondEpochs) 
    {
        if (pendingFlows.contains(channelId) || 
            pendingFlows.contains(channelId)) 
        {
            if (Log2.isLoggable(5)) 
            {
                Log2.verbose(
                    "Flow control already submitted for channel " + 
                    channelId);
            }
            return;
        }

        boolean isRequest = 
            !remoteChannel.equals(channelId) && 
            !localChannel.equals(channelId);

        boolean local = (channelId.group == session.getSessionId());

        int mode = flowMode(props, local);
        // Example: a both-mode policy gives mode 3, so left = right = 2. Mode 1 gives left 2,
        // right 1.
        boolean rightSync = ((mode & 2) > 0);
        boolean leftSync = ((mode & 1) > 0);
        int left = leftSync ? 2 : 1;
        int right = rightSync ? 2 : 1;

        if (Log2.isLoggable(5)) 
        {
            Log2.verbose(
                "allowFlow: channel=" + channelId + ", " +
                "prop=" + props.getBits() + ", " +
                "left=" + left + ", " +
                "right=" + right + ", " +
                "req=" + ( isRequest ? 'Y' : 'N'));
        }

        FlowControlMessage message = 
            new FlowControlMessage(channelId, props, advertise, firstEpochs, secondEpochs);

        message.leftFlow.local = left;
        message.leftFlow.remote = (isRequest ? 0 : left);
        message.leftFlow.request = (!isRequest ? 0 : left);

        message.rightFlow.local = right;
        message.rightFlow.remote = (isRequest ? 0 : right);
        message.rightFlow.request = (!isRequest ? 0 : right);

        pendingFlows.put(channelId, message);
        if (ready)
        {
            flush();
        }
    }

    /** Flow bits: 1 left, 2 right, 3 both. */
    public static int flowMode(CarryPolicy policy, boolean local) 
    {
        // Returns 1 when isRemoteMode matches local, otherwise 2. Example: a local channel with a
        // remote-mode policy gives 1.
        return policy.isBothMode() ? 
            3 : 
            ((policy.isRemoteMode() == local) ? 
                1 : 
                2);
    }

    /**
     * All pending messages go out in one buffer and one send; a serialization failure is wrapped
     * in CryptoException.
     */
    private
    void flush() 
    {
        if (!syncEnabled) return;

        if (Log2.isLoggable(10)) 
        {
            Log2.debug("Sending " + pendingFlows.size() + " P2PCC elements");
        }

        DataBuffer buffer = createBuffer(3, pendingFlows.size());

        Enumeration flows = pendingFlows.values();

        while (flows.hasMoreElements()) 
        {
            FlowControlMessage message = (FlowControlMessage)flows.nextElement();

            try {
                message.write(protocolVersion, buffer);
            }
            catch (Exception cause) {
                throw new CryptoException(this, "_flush", cause);
            }
        }

        buffer.a();    
        send(buffer);
    }

    /**
     * EpSession sets this handler as the entry's listener before calling start, so each
     * joinChannel here comes back into this handler's requestFlow and records the control
     * channels.
     */
    @Override
    public 
    void start(int clientVersion, int newGroup, int peerGroup) 
    {
        protocolVersion = clientVersion;

        localChannel.group = newGroup;
        remoteChannel.group = peerGroup;

        session.joinChannel(localChannel, defaultPolicy, this);
        session.joinChannel(remoteChannel, defaultPolicy, this);

        channelTable.getCarrier(remoteChannel).setEnabled(true);

        flush();
    }

    /**
     * A reply for an unknown channel is logged and dropped. An acknowledgement copies local into
     * remote and clears both requests, which makes the entry inactive.
     */
    @Override
    protected 
    void readPacket(int type, DataInput input) 
    {
        FlowControlMessage message = 
            (FlowControlMessage)FlowControlMessage.readFlow(protocolVersion, input);

        if (Log2.isLoggable(5)) 
        {
            Log2.verbose("P2PCC from server: " + message);
        }

        ChannelId channelId = message.getChannel();
        FlowControlMessage pending = 
            (FlowControlMessage)pendingFlows.get(channelId);

        if (pending == null) 
        {
            Log2.warn("Mismatch P2PCC message for channel " + channelId);
            return;
        }

        // the server acknowledged the pending flow
        pending.leftFlow.remote = pending.leftFlow.local;
        pending.rightFlow.remote = pending.rightFlow.local;
        pending.leftFlow.request = pending.rightFlow.request = 0;

        if (!message.isActive()) 
        {
            // no request left open on the server side: enable the local flow
            if (Log2.isLoggable(5)) 
            {
                Log2.verbose("Enable local flow for channel " + channelId);
            }

            channelTable.getCarrier(channelId).setEnabled(true);
            // onChannelReady fires only when the server's reply is flagged as advertised.
            if ((callbacks != null) && message.isAdvertised()) 
            {
                callbacks.onChannelReady(channelId);
            }
        }
    }

    /**
     * Relies on start having recorded both control channels in pendingFlows. Once set, ready stays
     * true.
     */
    @Override
    public 
    void onEpoch(Epoch2 epoch)
    {
        super.onEpoch(epoch);
        flush();

        if (!ready && 
            !((FlowControlMessage)
                pendingFlows.get(localChannel)).isActive() && 
            !((FlowControlMessage)
                pendingFlows.get(remoteChannel)).isActive()) 
        {
            ready = true;

            if (Log2.isLoggable(10)) 
            {
                Log2.debug("Channel control channels ready");
            }
        }
    }
}
