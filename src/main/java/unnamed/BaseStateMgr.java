/*
 * Manages a primary channel and an optional secondary channel on a session, and receives that
 * session's epochs. configure adds the channels' subscriptions to a connect request, and
 * joinChannels joins them with a carry policy and records the protocol version. Each epoch's
 * working set is compared with the previous one, and each new packet id is fetched from the
 * channel sink and parsed. A packet holds a header (version, channel id, element count) followed
 * by elements that subclasses decode in readElement. Outgoing data is framed by createSendBuffer
 * and sent on the secondary channel by sendEpochWithPacket. A session must be set before
 * joinChannels, and joinChannels must run before createSendBuffer, because the version starts at
 * 0.
 */
package unnamed;

import com.seltaren.foundation.utils.DataBuffer;

import java.io.DataInput;

public class BaseStateMgr
    implements EpochListener
{
    /**
     * Shared by every instance and built in the static block below. The primary channel and a
     * type-1 secondary join with primaryPolicy; only a type-2 secondary uses secondaryPolicy.
     */
    protected static final CarryPolicy primaryPolicy;
    protected static final CarryPolicy secondaryPolicy;

    /**
     * A secondary id of 0 or less, or a channelType of 0, makes configure and joinChannels leave
     * the secondary channel out.
     */
    public BaseStateMgr(int primary, int secondary, int channelType)
    {
        session = null;
        primaryChannel = new ChannelId();
        secondaryChannel = new ChannelId();
        protocolVersion = 0;
        channelMode = 0;
        callbacks = null;
        knownEpochs = new IntSet();
        primaryChannel.id = primary;
        secondaryChannel.id = secondary;
        this.channelType = channelType;
    }

    /**
     * Single-channel form: the secondary id and the channel type are both 0, so only the primary
     * channel is subscribed and joined.
     */
    public BaseStateMgr(int primary)
    {
        this(primary, 0, 0);
    }

    public void setSession(SessionHost s)
    {
        session = s;
    }

    public void setCallbacks(SessionCallbacks callbacks)
    {
        this.callbacks = callbacks;
    }

    public void configure(ConnectRequest request)
    {
        // The extension is created on demand, so the subscriptions below can be added to a request
        // that had none.
        if(request.extension == null)
            request.extension = new AutoSubscribeOptions();
        request.extension.findOrAddSubscription(2).addChannel(primaryChannel);
        // Type 1 puts the secondary channel under subscription key 3, and type 2 puts it under key
        // 2 with the primary. Any other nonzero type is rejected with CryptoException.
        if(secondaryChannel.id > 0 && channelType != 0)
            switch(channelType)
            {
            case 1:
                request.extension.findOrAddSubscription(3).addChannel(secondaryChannel);
                break;

            case 2:
                request.extension.findOrAddSubscription(2).addChannel(secondaryChannel);
                break;

            default:
                throw new CryptoException(this, "Invalid channel type " + channelType);
            }
    }

    /**
     * cpv becomes the version that processBuffer checks and that createSendBuffer writes.
     */
    public void joinChannels(int cpv, int primaryGroup, int secondaryGroup)
    {
        protocolVersion = cpv;
        primaryChannel.group = primaryGroup;
        // Versions up to 17 give mode 1 and later ones give mode 3: cpv 17 gives 1, cpv 18 gives
        // 3. ChannelElement uses the same cutoff of 17 to choose its encoding.
        channelMode = protocolVersion <= 17 ? 1 : 3;
        CarryPolicy policy = primaryPolicy;
        try
        {
            // This manager is passed as the EpochListener argument. A missing session or any join
            // failure is rethrown as CryptoException naming the channel.
            session.joinChannel(primaryChannel, policy, this);
        }
        catch(Exception ex)
        {
            throw new CryptoException(this, "Error creating channel " + primaryChannel, ex);
        }
        if(secondaryChannel.id > 0 && channelType != 0)
        {
            // Type 1 keeps primaryPolicy and uses the caller's secondary group. Type 2 shares the
            // primary's group and switches to secondaryPolicy, which is why policy is reassigned
            // only in that branch.
            switch(channelType)
            {
            case 1:
                secondaryChannel.group = secondaryGroup;
                break;

            case 2:
                secondaryChannel.group = primaryGroup;
                policy = secondaryPolicy;
                break;

            default:
                throw new CryptoException(this, "Invalid channel type " + channelType);
            }
            try
            {
                session.joinChannel(secondaryChannel, policy, this);
            }
            catch(Exception ex)
            {
                throw new CryptoException(this, "Error creating channel " + secondaryChannel, ex);
            }
        }
    }

    /**
     * A type-2 secondary shares the primary's group, so it follows the change here as it does in
     * joinChannels; a type-1 secondary keeps its own group.
     */
    public void setGroup(int group)
    {
        primaryChannel.group = group;
        if(channelType == 2)
            secondaryChannel.group = group;
    }

    /**
     * Callbacks are dropped first. Listeners are cleared only for channels with a positive group,
     * meaning those given a group by joinChannels or setGroup. A second call finds the session
     * null and only clears callbacks again.
     */
    public void close()
    {
        callbacks = null;
        if(session != null)
        {
            if(primaryChannel.group > 0)
                session.getChannelSink().setEpochListener(primaryChannel, null);
            if(secondaryChannel.group > 0)
                session.getChannelSink().setEpochListener(secondaryChannel, null);
            session = null;
        }
    }

    @Override
    public void onEpoch(Epoch2 epoch)
    {
        IntSet workingSet = epoch.workingSet;
        // An epoch with no working set is logged and skipped, and knownEpochs stays unchanged.
        if(workingSet == null || workingSet.isEmpty())
        {
            Log2.warn("BaseStateMgr: ignore empty Epoch");
            return;
        }
        // toProcess is the working set's difference with knownEpochs, the set from the last
        // non-empty epoch.
        IntSet toProcess = workingSet.difference(knownEpochs);
        if(Log2.isLoggable(10))
            Log2.debug("DS " + primaryChannel + " Epoch packet list: " + workingSet + ", was " + knownEpochs);
        // knownEpochs is replaced before any packet is handled, so a failure partway through does
        // not restore the previous baseline.
        knownEpochs = workingSet;
        try
        {
            // Ids are handled in iterator order; the first exception stops the loop and is wrapped
            // in CryptoException.
            for(IntSet.IntIterator packets = toProcess.iterator(); packets.hasNext(); handleEpochPacket(packets.next()));
        }
        catch(Exception ex)
        {
            throw new CryptoException(this, "handleEpoch()", ex);
        }
    }

    /**
     * Subclasses override this to decode one element; processBuffer calls it once per element,
     * passing the header's channel id.
     */
    protected void readElement(int channelId, DataInput in)
    {
        throw new CryptoException(this, "not implemented");
    }

    /**
     * The version must equal the one given to joinChannels, so a buffer that arrives before
     * joinChannels (version 0) is rejected unless it also carries 0.
     */
    protected void processBuffer(DataBuffer buffer)
        throws Exception
    {
        int startPos = buffer.getPosition();
        int version = buffer.readUnsignedShort();
        if(version != protocolVersion)
            throw new CryptoException(this, "unexpected CPV " + version);
        int channelId = buffer.readUnsignedShort();
        int nElems = buffer.readUnsignedShort();
        for(int i = 0; i < nElems; i++)
            try
            {
                readElement(channelId, buffer);
            }
            catch(Exception e)
            {
                // The position is moved back to startPos while the buffer is logged, then restored
                // to where the failure left it before the exception is rethrown with the element
                // index.
                int endPos = buffer.getPosition();
                buffer.setPosition(startPos);
                Log2.error("Error handle packet from " + primaryChannel + ": " + buffer);
                buffer.setPosition(endPos);
                throw new CryptoException(this, "Error handling element[" + i + "]", e);
            }

    }

    /**
     * Does nothing once close has cleared the session. Packets are looked up by the primary
     * channel, its group and the id; a missing packet is an error, but an absent or empty payload
     * is skipped.
     */
    protected void handleEpochPacket(int id)
    {
        if(session == null)
            return;
        UserPeerApi channelSink = session.getChannelSink();
        DataPacket packet = channelSink.getPacket(primaryChannel, primaryChannel.group, id);
        if(packet == null)
            throw new CryptoException(this, "Missing Epoch packet " + id);
        if(Log2.isLoggable(10))
            Log2.debug("DS " + primaryChannel + " Packet " + packet.getPacketId());
        DataBuffer buffer = packet.payload;
        if(buffer == null || buffer.remaining() == 0)
            return;
        try
        {
            processBuffer(buffer);
        }
        catch(Exception e)
        {
            Log2.error("Error handling packet from " + primaryChannel + ": " + Text2.toPrefixedHex(buffer.getBytes(), 0, buffer.getLength(), " "));
            throw new CryptoException(this, "error handling packet", e);
        }
    }

    /**
     * Writes the same three-short header that processBuffer reads, with controlId in the
     * element-count slot. joinChannels must have set a nonzero protocolVersion first.
     */
    protected DataBuffer createSendBuffer(int channelId, int controlId)
    {
        if(protocolVersion == 0)
            throw new CryptoException(this, "Invalid protocol version.");
        DataBuffer buffer = new DataBuffer();
        try
        {
            buffer.writeShort(protocolVersion);
            buffer.writeShort(channelId);
            buffer.writeShort(controlId);
        }
        catch(Exception e)
        {
            throw new CryptoException(this, "_createSendBuffer(): Exception ", e);
        }
        return buffer;
    }

    /**
     * Everything goes out on the secondary channel: the epoch first, then the packet whose id it
     * lists. With a null buffer, an epoch without a working set is sent, and onEpoch above ignores
     * an epoch of that kind.
     */
    protected void sendEpochWithPacket(DataBuffer buffer)
    {
        if(session == null)
            return;
        UserPeerApi channelSink = session.getChannelSink();
        int sessionId = session.getSessionId();
        Epoch2 epoch = new Epoch2(channelSink.nextEpochId(secondaryChannel), sessionId);
        DataPacket packet = null;
        if(buffer != null)
        {
            int packetId = channelSink.nextPacketId2(secondaryChannel);
            packet = new DataPacket(packetId, sessionId);
            packet.payload = buffer;
            epoch.workingSet = new IntSet(new int[] { packetId });
        }
        channelSink.sendEpoch2(epoch, secondaryChannel);
        if(packet != null)
            channelSink.sendPacket(packet, secondaryChannel);
    }

    protected SessionHost session;
    protected ChannelId primaryChannel;
    protected ChannelId secondaryChannel;
    protected int protocolVersion;
    protected int channelType;
    protected int channelMode;
    protected SessionCallbacks callbacks;
    /**
     * Packet ids of the last non-empty epoch received; onEpoch compares each new working set
     * against this to find the new ids.
     */
    private IntSet knownEpochs;

    static 
    {
        primaryPolicy = new CarryPolicy(2);
        secondaryPolicy = new CarryPolicy(1);
    }
}
