/*
 * Holds a group's id, a SequenceStamp and an epoch IntSet. They are written as an int id, then the
 * stamp (whose format depends on the version), then the epoch. create2 fills a new instance and
 * wraps any failure in CryptoException.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;

/** byte-stream serializeable Group State class.
 *  State includes group metadata, and channel epoch updates */
public class GroupState 
{
    private int groupId = 0;
    private SequenceStamp stamp = 
        new SequenceStamp();
    private IntSet epoch = 
        new IntSet();

    public static GroupState create2(
        int version, DataInput input)
    {
        GroupState state = new GroupState();
        try {
            state.readFields(version, input);
        }
        catch (Exception e) {
            throw new CryptoException(state, "create()", e);
        }
        return state;
    }

    public int getGroupId()
    {
        return groupId;
    }

    public IntSet getEpoch() {
        return epoch;
    }

    /**
     * The epoch is replaced by reference, not merged, so getEpoch returns the caller's set.
     */
    public 
    void update(int counter, IntSet epoch) {
        this.stamp.update(counter);
        this.epoch = epoch;
    }

    public 
    void write(
        int version,
        DataOutput output)
    throws Exception
    {
        output.writeInt(groupId);
        stamp.write(version, output);
        epoch.serialize2(output);
    }

    /**
     * Must read in the same order that write uses; the version selects the stamp's format.
     */
    public 
    void readFields(int version, DataInput input) 
    throws Exception
    {
        groupId = input.readInt();
        stamp.read(version, input);
        epoch.deserialize2(input);
    }

    @Override
    public String toString() 
    {
        return "Group["+groupId+"]: {" + epoch + "}";
    }
}
