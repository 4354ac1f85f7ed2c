package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

// Fully componentized channel id

public class ChannelId {

    // Subchannel within group
    public int id;

    // Group
    public int group;


    /**
     * Copy from value.
     */
    public ChannelId(ChannelId other) {
        // Copies the values, so the copy does not follow later changes to other.
        this.group = other.group;
        this.id = other.id;
    }

    /**
     * Constructor from group/id.
     */
    public ChannelId(int group, int id) {
        this.group = group;
        this.id = id;
    }

    /**
     * Constructor for channel 0:0.
     */
    public ChannelId() {
        this.id = 0;
        this.group = 0;
    }

    /**
     * Return printable representation.
     */
    @Override
    public String toString() {
        return group + ":" + id;
    }

    /**
     * Equals method
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o != null) {
            ChannelId other = (ChannelId) o;
            if (other.group == this.group && other.id == this.id) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Eight bytes on the wire, group then id. Read uses the same order.
     */
    public void write(DataOutput out) throws IOException {
        out.writeInt(group);
        out.writeInt(id);
    }

    public void read(DataInput in) throws IOException {
        group = in.readInt();
        id = in.readInt();
    }

    /**
     * @return True if this channel is part of the root channel group.
     */
    public boolean isRootGroup() {
        return (group == 0);
    }

    @Override
    public int hashCode() {
        // Consistent with equals, as ChannelTable keys need. For example, 2:7 hashes to 69.
        return group * 31 + id;
    }

}
