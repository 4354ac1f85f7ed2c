/*
 * Epoch packet of message type 1 that holds two optional id sets; contains checks an id against
 * either set, and merged gives the receiver one set. write and read mirror each other through the
 * SecureMessage flags byte, which records which sets follow the common header.
 */
package unnamed;

import com.seltaren.foundation.utils.DataBuffer;

import java.io.IOException;

/**
 * An Epoch is a packet used to apply exclusion filters. It carries a working
 * set and an alive set of ids; the epoch-id on data packets is checked against
 * them.
 */
public class Epoch2 extends SecureMessage {
    // working node id's
    public IntSet workingSet = null;

    // alive node id's
    public IntSet aliveSet = null;

    public Epoch2(int epochId, int streamId) {
        super(1, epochId, streamId);
    }

    /**
     * Builds a full epoch from a delta that has no reference epoch; the delta's add sets become
     * the epoch's sets by reference, so later changes to either object show in both.
     */
    public static Epoch2 fromDelta(EpochDelta d) {
        Epoch2 ret = new Epoch2(d.getEpochId(), d.getStreamId());
        ret.timestamp = d.timestamp;
        ret.securityToken = d.securityToken;
        ret.workingSet = d.workingAdd;
        ret.aliveSet = d.aliveAdd;
        return ret;
    }

    public boolean contains(int id) {
        return (workingSet != null && workingSet.contains(id))
                || (aliveSet != null && aliveSet.contains(id));
    }

    /**
     * When only one set exists it is returned as is, and with neither set the result is null.
     */
    public IntSet merged() {
        if (workingSet == null) {
            return aliveSet;
        }
        if (aliveSet == null) {
            return workingSet;
        }
        IntSet result = workingSet.unionKeepingOld(aliveSet);
        return result;
    }

    public void write(DataBuffer out) throws IOException {
        // Empty sets count as absent and are not written, so a freshly built reader leaves that
        // set null.
        boolean working = workingSet != null && !workingSet.isEmpty();
        boolean alive = aliveSet != null && !aliveSet.isEmpty();

        // The flags must be set before super.write, because it writes the flags byte ahead of the
        // set data.
        setFlags(working, alive);
        super.write(out);
        if (working) {
            workingSet.serialize2(out);
        }
        if (alive) {
            aliveSet.serialize2(out);
        }
    }

    public void read(DataBuffer in) throws IOException {
        super.read(in);
        if ((flags & SecureMessage.MASK_WORKING) != 0) {
            if (workingSet == null) {
                workingSet = new IntSet();
            }
            workingSet.deserialize2(in);
        }
        if ((flags & SecureMessage.MASK_ALIVE) != 0) {
            if (aliveSet == null) {
                aliveSet = new IntSet();
            }
            aliveSet.deserialize2(in);
        }
    }

    public String toString() {
        return "Epoch{working:= " + workingSet + ", alive:= " + aliveSet + "}";
    }
}
