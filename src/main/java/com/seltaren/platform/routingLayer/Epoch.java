package com.seltaren.platform.routingLayer;

import com.seltaren.foundation.utils.DataBuffer;
import com.seltaren.foundation.utils.IntegerSet;

import java.io.IOException;

/**
 * Represents the state of an author's stream.
 */
public class Epoch extends EpochBase {
    /**
     * Constructs an Epoch.
     *
     * @param id epoch id
     * @param streamId stream id the epoch belongs to
     */
    public Epoch(int id, int streamId) {
        super(eEpoch, id, streamId); // epoch message type
    }

    /**
     * Creates an Epoch from an EpochDelta. The Epoch is not computed with
     * the reference epoch, the deletes of the delta are not applied either.
     *
     * @param delta the EpochDelta input
     * @return a new Epoch which has the same ID and stream id as the input
     * EpochDelta, and the working and alive sets are the add-sets of the
     * input EpochDelta respectively
     */
    public static Epoch fromDelta(EpochDelta delta) {
        // The add sets are shared, not copied, so changing the delta's workingAdd or aliveAdd
        // afterwards also changes this epoch.
        Epoch epoch = new Epoch(delta.getID(), delta.getStreamId());
        epoch.timestamp = delta.timestamp;
        epoch.security = delta.security;
        epoch.working = delta.workingAdd;
        epoch.alive = delta.aliveAdd;
        return epoch;
    }

    /**
     * Let caller know if packetId is referenced by this epoch.
     *
     * @param packetId packet id
     * @return true if packetId is alive; false otherwise
     */
    public boolean isAlive(int packetId) {
        // Either set may be null, and a null set holds nothing.
        return (working != null && working.contains(packetId)) ||
            (alive != null && alive.contains(packetId));
    }

    /**
     * Returns the union of the working and alive sets.
     */
    public IntegerSet getAlive() {
        // This returns null when both sets are null. When only one set is present, that same set
        // object is returned.
        return (working == null) ? alive : (alive == null) ? working : working.union(alive);
    }

    // override EpochBase
    public void serialize(DataBuffer data) throws IOException {
        // Empty sets are written as absent, so after a round trip they come back null rather than
        // empty.
        boolean hasWorking = (working != null && !working.isEmpty());
        boolean hasAlive = (alive != null && !alive.isEmpty());
        _setFlags(hasWorking, hasAlive);
        super.serialize(data);

        if (hasWorking)
            working.serialize(data);
        if (hasAlive)
            alive.serialize(data);
    }

    // override EpochBase
    public void deserialize(DataBuffer data) throws IOException {
        super.deserialize(data);

        // A set that is not flagged on the wire keeps whatever it held before, which is null on a
        // fresh Epoch.
        if (0 != (_flags & eWorkingSet)) {
            if (working == null)
                working = new IntegerSet();
            working.deserialize(data);
        }

        if (0 != (_flags & eAliveSet)) {
            if (alive == null)
                alive = new IntegerSet();
            alive.deserialize(data);
        }
    }

    // implement Object
    public String toString() {
        return "Epoch{" +
               "working:= " + working +
               ", alive:= " + alive +
               "}";
    }

    /*-------------------data-------------------*/
    // Working packetIds
    public IntegerSet working = null;

    // Alive packetIds outside the working set
    public IntegerSet alive = null;
}
