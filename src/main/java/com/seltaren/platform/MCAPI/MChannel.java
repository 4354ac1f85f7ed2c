package com.seltaren.platform.MCAPI;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.foundation.colException.COLException;
import com.seltaren.foundation.scheduler.CallbackTask;
import com.seltaren.platform.schedulingLayer.ICallbackDriver;
import com.seltaren.foundation.scheduler.Scheduler;
import com.seltaren.foundation.utils.DataBuffer;
import com.seltaren.foundation.utils.IntKeyedHashtable;
import com.seltaren.foundation.utils.IntegerSet;
import com.seltaren.platform.routingLayer.Epoch;
import com.seltaren.platform.routingLayer.EpochPacket;
import com.seltaren.platform.routingLayer.IRawEpochListener;
import com.seltaren.platform.routingLayer.IUserPeer;
import com.seltaren.platform.transportLayer.ChannelUUId;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Sends outgoing packets and epochs through the peer, and buffers incoming epochs until the
 * scheduled callback hands them to the listener. Route and listener state is guarded by
 * _sessionLock, and the inbound buffers by _epochs.
 */
public class MChannel implements IMChannel, IRawEpochListener, ICallbackDriver {

// New types of channel are defined in derived classes.

public static final int eCachedPacket = 0x0100; // builtin

/**
 * Stream used by new epochs and packets; setRoute may change it.
 */
protected int _streamId = 0;

/**
 * The channel identifier.
 */
protected final ChannelUUId _chuu;

/**
 * Users container.
 */
private IUserPeer _peer = null;

/**
 * The channel type.
 */
protected final int _type;

/**
 * Channel listener.
 */
private IChannelListener _listener = null;

/**
 * Channel state.
 */
private boolean _enabled = false;

protected Scheduler _scheduler = Scheduler.getScheduler();

/**
 * A single reusable task: every handleEpoch reschedules it, and one run delivers all epochs
 * pending at that time.
 */
private CallbackTask _epochCallBack;

private int _totalEpochs = 0;
private int _skippedEpochs = 0;

/**
 * Latest working sets.
 */
private IntKeyedHashtable _workingSets = new IntKeyedHashtable();

/**
 * Latest epochs.
 */
private IntKeyedHashtable _epochs = new IntKeyedHashtable();

/**
 * The session's lock (from the session container).
 */
protected Object _sessionLock;

/**
 * Create a channel.
 * 
 * @param type Channel type.
 * @param chuu The channel identifier.
 * @param sessionLock Session lock.
 */
public MChannel(int type, ChannelUUId chuu, Object sessionLock)
{
    _type = type;
    _chuu = chuu;
    _sessionLock = sessionLock;

    _epochCallBack = new CallbackTask(this);

}

public int getType()
{
    return _type;
}

public boolean isEnabled()
{
    return _enabled;
}

/**
 * peer must not be null because it is used at once. Registering here is what routes incoming
 * epochs to handleEpoch.
 */
public void setRoute(IUserPeer peer, int anchor, int stream)
{
    synchronized (_sessionLock)
    {
        // -1 leaves the current anchor or stream unchanged.
        if (anchor != -1) _chuu.anchor = anchor;
        if (stream != -1) _streamId = stream;
        
        _peer = peer;
        _peer.setListener(_chuu, this); // for handleEpoch
    }
}

public void handleEnable()
{
    synchronized (_sessionLock)
    {
        // Enabling happens once; repeated calls don't notify the listener again.
        if (!_enabled)
        {
            _enabled = true;
            _handleChannelEnable();
        }
    }
}

private void _handleChannelEnable()
{
    final MChannel mChannel = this;
    // _listener is read when the task runs, so whoever is subscribed at that moment gets the
    // notification.
    CallbackTask task = new CallbackTask(new ICallbackDriver() {
        public void driveCallback()
        {
            IChannelListener listener = _listener;
            if (listener != null) listener.handleChannelEnable(mChannel);
        }
    });

    _scheduler.schedule(task);
}

public void cleanup()
{
    synchronized (_sessionLock)
    {
        // After this, createPacketId returns -1 and sends return false until setRoute is called
        // again.
        if (_peer != null) _peer.setListener(_chuu, null);
        _peer = null;
    }
}

/**
 * @see java.lang.Object#toString()
 */
public String toString()
{
    return _chuu.toString() + "," + _type;
}

// IMChannel Interface

// ?? Consider a user enum to distinguish between channels with multiple listeners.
// (e.g. subscribe(MChannel.eSoloListener), subscribe(MChannel.AudioListener), ...)
public void subscribe(IChannelListener listener)
{
    synchronized (_sessionLock)
    {
        // Subscribing the same listener again doesn't repeat the enable notification. A new
        // listener on an enabled channel gets one.
        boolean keepOn = (listener != _listener);
        _listener = listener;
        if (keepOn && _enabled)
        {
            _handleChannelEnable();
        }
    }
}

public void unsubscribe()
{
    synchronized (_sessionLock)
    {
        _listener = null;
    }
}

public int getAnchor()
{
    return _chuu.anchor;
}

public int getNumber()
{
    return _chuu.number;
}

public MPacket getPacket(int streamId, int id)
{
    try {
        MPacket packet = null;
        EpochPacket epochPacket = _getPacket(streamId, id);
        if (epochPacket != null)
        {
            // A packet already converted by an earlier call has spi eCachedPacket and is used
            // without copying.
            if (epochPacket.spi == MChannel.eCachedPacket)
            {
                // replace DataBuffer with deserialized packet to match multicast behavior
                packet = MPacket.fromEpochPacket(epochPacket);
            }
            else if (epochPacket.spi != 0)
            {
                Log.error("Encrypted packet unsupported.");
            }
            else
            {
                // Remove the routing header ...
                DataBuffer deliBuffer = new DataBuffer(epochPacket.payload.available());
                deliBuffer.setLength(0);
                try
                {
                    deliBuffer.append(epochPacket.payload);
                }
                catch (Exception e)
                {
                    Log.error("MChannel.getPacket() : Error removing header " + e);
                    // packet is still null here, so a failed copy returns null.
                    return packet;
                }

                // epochPacket is the object stored in _workingSets, so later lookups of this id
                // get the converted form.
                epochPacket.payload = deliBuffer;
    
                // Not encrypted, not fragment, simply ...
                epochPacket.spi = eCachedPacket;
    
                // replace DataBuffer with deserialized packet to match multicast behavior
                packet = MPacket.fromEpochPacket(epochPacket);                
            }
        }

        return packet;

    } catch (Exception e) {
        // Any other failure, including one from conversion, is wrapped in COLException.
        throw new COLException(this, "getPacket()", e);
    }
}

public Vector getPackets(int streamId, IntegerSet ids)
{
    // Null ids returns null, not an empty Vector.
    if (ids == null) return null;

    Vector packets = new Vector();
    
    // A shared lock through the entire processing.
    synchronized (_sessionLock)
    {
        IntegerSet.Iterator idsIt = ids.getIterator();
        while (idsIt.hasNext())
        {
            // ?? Optimize: always bypass the above lock?
            MPacket packet = getPacket(streamId, idsIt.next());
            // IDs with no stored packet, or with an unsupported spi, are skipped silently.
            if (packet != null)
            {
                packets.addElement(packet);
            }
        }
    }

    return packets;
}

public int createPacketId()
{
    synchronized (_sessionLock)
    {
        int id;
        
        if (_peer == null)
        {
            Log.error("Generate packet ID on inactive channel " + _chuu);
            // -1 means no route; createPacket treats any negative id as failure.
            id = -1;
        }
        else
        {
            id = _peer.nextPacketId(_chuu);
        }

        return id;
    }
}

public MEpoch createEpoch()
{
    return new MEpoch(_streamId);
}

public MPacket createPacket(MEpoch epoch, DataBuffer data)
{
    int packetId = createPacketId();
    // With no peer this returns null and leaves the epoch's working set untouched.
    if (packetId < 0) return null;

    // The working set is created on demand. The id joins it before the MPacket is built.
    if (epoch.working == null) { epoch.working = new IntegerSet(); }
    epoch.working.add(packetId);

    try {
        return new MPacket(_streamId, packetId, data);
    } catch (Exception e) {
        throw new COLException(this, "new MPacket()", e);
    }
}

public boolean sendPacket(MPacket packet)
{
    synchronized (_sessionLock)
    {
        return _sendPacket(packet.toEpochPacket());
    }
}

public boolean sendEpoch(MEpoch epoch)
{
    synchronized (_sessionLock)
    {
        boolean success;

        int epochId = _createEpochId();
        // Zero or negative counts as failure. This also means toEpoch never falls back to the
        // epoch's own id here.
        if (epochId <= 0)
        {
            success = false;
        }
        else
        {
            success = _sendEpoch(epoch.toEpoch(epochId));
        }
        
        return success;
    }
}

/**
 * Order matters: IDs for all packets go into one epoch, the epoch is sent, then the packets. The
 * first failure returns false, and earlier sends are not undone.
 */
public boolean sendEpochAtomic(Vector packets)
{
    // An empty epoch is valid.
    MEpoch epoch = new MEpoch(_streamId);

    // Create packets (assign stream id and packet id) first and then send the epoch.
    Vector epochPackets = new Vector();
    if (packets != null && packets.size() > 0)
    {
        for (Enumeration e = packets.elements(); e.hasMoreElements();)
        {
            MPacket packet = createPacket(epoch, (DataBuffer) e.nextElement());
            if (packet == null) return false;
            epochPackets.addElement(packet);
        }
    }
    if (!sendEpoch(epoch)) return false;

    // Then send packets.
    for (Enumeration e = epochPackets.elements(); e.hasMoreElements();)
    {
        if (!sendPacket((MPacket) e.nextElement())) return false;
    }
    
    return true;
}

// IRawEpochListener Interface

/**
 * Save an epoch and its working-set packets until driveCallback() runs, so that
 * processing can be deferred. A newer epoch on the same stream replaces an
 * unprocessed older one.
 * 
 * @see com.seltaren.platform.routingLayer.IRawEpochListener#handleEpoch(Epoch)
 */
public void handleEpoch(Epoch epoch)
{
    // Any derived class can override this method.
    
    _totalEpochs++;

    // Copy to MEpoch and EpochPackets to give to driveCallback.
    IUserPeer user = _peer;
    // _peer is read once because this runs without _sessionLock. With no peer, the epoch is
    // dropped but still counted in _totalEpochs.
    if ( user != null )
    {
        IntKeyedHashtable workingSet = null;
        if (epoch.working != null)
        {
            workingSet = new IntKeyedHashtable();
            IntegerSet.Iterator idsIt = epoch.working.getIterator();
            while (idsIt.hasNext())
            {
                int num = idsIt.next();
                EpochPacket packet = user.getPacket(_chuu, epoch.getStreamId(), num);
                // IDs the peer can't supply are left out of the saved working set.
                if (packet != null)
                {
                    workingSet.put(num, packet);
                }
            }
        }
    
        synchronized (_epochs)
        {
            // Only the newest epoch per stream is kept. Replacing an undelivered one counts as
            // skipped.
            Epoch oldEpoch = (Epoch) _epochs.put(epoch.getStreamId(), epoch);
            if (oldEpoch != null)
            {
                _skippedEpochs++;
                Log.info("Channel[" + _chuu + "]: skipped " + _skippedEpochs + " of " + _totalEpochs
                      + " epochs.");
            }

            // An epoch without a working set leaves the stream's previous working set in place, so
            // getPacket still finds those packets.
            if (workingSet != null)
            {
                _workingSets.put(epoch.getStreamId(), workingSet);
            }
        }
    
        if (!_scheduler.schedule(_epochCallBack))
        {
            // We might consider running ourselves if the scheduler has failed us.
            // But for now, explicitly driving the callback causes channel timeouts
            // more often than it helps.
            Log.info("Channel["+_chuu+"]: callback busy.");
        }
    }
}

public void driveCallback()
{

    // With no listener, pending epochs stay buffered for a later run.
    if (_listener != null)
    {
        int numEpochs = 0;
        MEpoch[] epochs;
    
        // ?? Optimize: do the conversion in MChannel.getPacket() only when the packet is needed.
    
        synchronized (_epochs)
        {
            // Sized for every pending epoch. Secured epochs are dropped, so only the first
            // numEpochs slots are filled.
            epochs = new MEpoch[_epochs.size()];
            for (Enumeration e = _epochs.elements(); e.hasMoreElements();)
            {
                Epoch epoch = (Epoch) e.nextElement();
                MEpoch mEpoch = _convertEpoch(epoch);
                if (mEpoch != null) epochs[numEpochs++] = mEpoch;
            }
    
            // _workingSets is not cleared, so listeners can still fetch packets with getPacket
            // during the callbacks below.
            _epochs.clear();
        }
    
        // Now issue the callbacks.
        for (int i = 0; i < numEpochs; ++i)
        {
            // Listener calls run outside the _epochs lock. _listener is rechecked because
            // unsubscribe can clear it between calls.
            IChannelListener listener = _listener;
            if (listener != null)
            {
                listener.handleEpoch(this, epochs[i]);
            }
        }
    }
}

// Sending helpers.
// Handle the locking in the caller if more than one method of the session is involved.

protected int _createEpochId()
{
    int epochId;
    if (_peer == null)
    {
        Log.error("Generate epoch ID on inactive channel " + _chuu);
        epochId = -1;
    }
    else
    {
        epochId = _peer.nextEpochId(_chuu);
    }

    return epochId;
}

/**
 * Never throws: a missing peer or a send error is logged and returns false.
 */
protected boolean _sendEpoch(Epoch epoch)
{
    boolean success = false;

    if (_peer == null)
    {
        Log.error("Send Epoch on inactive channel " + _chuu);
    }
    else
    {
        try
        {
            _peer.sendEpoch(epoch, _chuu);
            success = true;
        }
        catch (Exception e)
        {
            Log.error("Error sending Epoch: " + e.toString());
        }
    }

    return success;
}

protected boolean _sendPacket(EpochPacket packet)
{
    boolean success = false;

    if (_peer == null)
    {
        Log.error("Send packet on inactive channel " + _chuu);
    }
    else
    {
        try
        {
            _peer.sendPacket(packet, _chuu);
            success = true;
        }
        catch (Exception e)
        {
            Log.error("Error sending packet: " + e.toString());
        }
    }

    return success;
}

/**
 * Lock _epochs because handleEpoch replaces _workingSets entries under that lock.
 */
protected EpochPacket _getPacket(int streamId, int id)
{
    EpochPacket packet = null;

    synchronized (_epochs)
    {
        IntKeyedHashtable workingSet = (IntKeyedHashtable) _workingSets.get(streamId);
        if (workingSet != null)
        {
            packet = (EpochPacket) workingSet.get(id);
        }
    }

    return packet;
}

protected MEpoch _convertEpoch(Epoch epoch)
{
    MEpoch convertedEpoch;
    
    // Any nonzero security value returns null, and driveCallback then skips the epoch.
    if (epoch.security != 0)
    {
        Log.error("MChannel " + _chuu + ": secured Epoch unsupported");
        convertedEpoch = null;
    }
    else
    {
        convertedEpoch = MEpoch.fromEpoch(epoch);
    }
    
    return convertedEpoch;
}

};
