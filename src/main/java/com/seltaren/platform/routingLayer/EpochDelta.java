package com.seltaren.platform.routingLayer;

import com.seltaren.foundation.utils.DataBuffer;
import com.seltaren.foundation.utils.IntegerSet;

import java.io.IOException;

/**
 * An EpochDelta represents a diff relative to an Epoch.
 */
public class EpochDelta extends EpochBase {
    /**
     * Construct with the episode ID.
     *
     * @param id epoch id
     * @param streamId stream id the epoch belongs to
     */
    public EpochDelta(int id, int streamId) {
        super(eDelta, id, streamId); // delta message type
    }

    // override EpochBase
    public void serialize(DataBuffer data) throws IOException {
        // Adds and deletes travel as a pair. If either side is non-empty, both are written:
        // workingAdd {3} with an empty workingDel writes both sets.
        boolean hasWorking = !(workingAdd.isEmpty() && workingDel.isEmpty());
        boolean hasAlive = !(aliveAdd.isEmpty() && aliveDel.isEmpty());
        _setFlags(hasWorking, hasAlive);
        super.serialize(data);

        // The reference id is always written, even when no sets follow.
        data.writeInt(reference);
        if (hasWorking) {
            workingAdd.serialize(data);
            workingDel.serialize(data);
        }
        if (hasAlive) {
            aliveAdd.serialize(data);
            aliveDel.serialize(data);
        }
    }

    // override EpochBase
    public void deserialize(DataBuffer data) throws IOException {
        super.deserialize(data);
        reference = data.readInt();

        if (0 != (_flags & eWorkingSet)) {
            // These read into the existing sets. Unflagged pairs keep their previous contents,
            // which are empty on a fresh delta.
            workingAdd.deserialize(data);
            workingDel.deserialize(data);
        }
        if (0 != (_flags & eAliveSet)) {
            aliveAdd.deserialize(data);
            aliveDel.deserialize(data);
        }
    }

    // implement Object
    public String toString() {
        return "EpochDelta{" +
               " reference id:=" + reference +
               ", working add:" + workingAdd +
               ", working del:" + workingDel +
               ", alive add:" + aliveAdd +
               ", alive del:" + aliveDel +
               ", " + super.toString() +
               "}";
    }

    /*-------------------data-------------------*/
    // id of the referenced epoch
    public int reference;

    /* working packet ids added */
    public IntegerSet workingAdd = new IntegerSet();

    /* working packet ids removed */
    public IntegerSet workingDel = new IntegerSet();

    /* alive packet ids added */
    public IntegerSet aliveAdd = new IntegerSet();

    /* alive packet ids removed */
    public IntegerSet aliveDel = new IntegerSet();
}
