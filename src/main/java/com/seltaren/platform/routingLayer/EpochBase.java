package com.seltaren.platform.routingLayer;

import com.seltaren.foundation.timeUtils.TimeProvider;
import com.seltaren.foundation.utils.DataBuffer;

import java.io.IOException;

/**
 * An EpochBase is the base class for build Epoch/EpochDelta objects
 */
public class EpochBase extends EpochMessage {
    // flags
    public static final int eProtection    = 1 << 0;
    /**
     * All flags must fit in the single byte that serialize writes.
     */
    public static final int eWorkingSet    = 1 << 1;
    public static final int eAliveSet      = 1 << 2;

    /**
     * Construct with the type of EpochMessage and it's ID.
     *
     * @param type type of message - 1 for an epoch, 2 for a delta
     * @param id epoch id
     * @param streamId episode id
     */
    public EpochBase(int type, int id, int streamId) {
        super(type, id, streamId);
    }

    /**
     * Let caller know if packet is protected..
     *
     * @return isProtected true if protected
     */
    public boolean isProtected() {
        return security != 0;
    }

    // override EpochMessage
    public void serialize(DataBuffer data) throws IOException {
        super.serialize(data);
        // _flags must already be set by a subclass through _setFlags. The sets that follow are
        // read back according to these bits.
        data.writeByte(_flags);
        serializeIdentity(data);

        // A zero timestamp is replaced by the current time and stored, so later serializations
        // repeat the same value.
        if (0 == timestamp)
            timestamp = (new TimeProvider()).getCurrentTime();
        data.writeLong(timestamp);
        // Security is on the wire only when it is nonzero; otherwise the receiver sets it to 0.
        if (0 != (_flags & eProtection))
            data.writeLong(security);
    }

    // override EpochMessage
    public void deserialize(DataBuffer data) throws IOException {
        _flags = data.readUnsignedByte();
        deserializeIdentity(data);

        timestamp = data.readLong();
        if (0 == (_flags & eProtection))
            security = 0; // no protection
        else
            security = data.readLong();
    }

    // set _flags after all sets computed
    protected void _setFlags(boolean hasWorking, boolean hasAlive) {
        // The flags are rebuilt from scratch so that no bit from an earlier serialize or
        // deserialize survives.
        _flags = 0;
        if (isProtected())
            _flags |= eProtection;
        if (hasWorking)
            _flags |= eWorkingSet;
        if (hasAlive)
            _flags |= eAliveSet;
    }

    public String toString() {
        return "security: " + security + ", flags: " + _flags + ", timestamp: " + timestamp;
    }

    /*-------------------data-------------------*/
    // Protection value; 0 means unprotected
    public long security;
    public long timestamp = 0;
    protected int _flags = 0;
}
