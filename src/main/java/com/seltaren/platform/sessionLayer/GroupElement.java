package com.seltaren.platform.sessionLayer;

import com.seltaren.foundation.colException.COLException;
import com.seltaren.foundation.utils.IntegerSet;

import java.io.DataInput;
import java.io.DataOutput;

/**
 * Implementation of a COL group element.
 */
public class GroupElement {

    //
    // Serialized as: group ID, element version, members (IntegerSet).
    //
    public int id = 0;    // Group ID

    /**
     * Advanced on every setMembers() call and carried on the wire next to the member list.
     */
    private ElementVersion _version = new ElementVersion();
    private IntegerSet _members = new IntegerSet();

    /**
     * Creates a GroupElement instance that is initialized from the specified
     * stream.
     *
     * @param protocolVersion Protocol version.
     * @param is Stream to read from.
     * @return Initialized instance.
     */
    static public GroupElement create(int protocolVersion, DataInput is) {
        // Any read failure, including a truncated stream, is rethrown as a COLException with this
        // partially read group.
        GroupElement group = new GroupElement();
        try {
            group.deserialize(protocolVersion, is);
        } catch (Exception ex) {
            throw new COLException(group, "create()", ex);
        }
        return group;
    }


    /**
     * Gets the members of this group.
     *
     * @return Group member list.
     */
    public IntegerSet getMembers() {
        // Returns the live set, not a copy.
        return _members;
    }


    /**
     * Sets the members of this group.
     *
     * @param author Participant who authored the change.
     * @param members Group member list.
     */
    public void setMembers(int author, IntegerSet members) {
        // The version is advanced before the members change, so a serialized element always
        // carries the new version.
        _version.advance(author);
        // The caller's set is stored by reference.
        _members = members;
    }


    /**
     * Serializes the contents of this instance.
     *
     * @param protoVersion Protocol version.
     * @param os The stream to write to.
     * @throws Exception Writing error.
     */
    public void serialize(int protoVersion, DataOutput os) throws Exception {
        // The order here is id, version, members. deserialize() reads in the same order.
        os.writeInt(id);
        _version.serialize(protoVersion, os);
        _members.serialize(os);
    }


    /**
     * Deserializes the contents of this instance.
     * @param protoVersion Protocol version.
     * @param is The stream to read from.
     * @throws Exception Reading error.
     */
    public void deserialize(int protoVersion, DataInput is) throws Exception {
        // Overwrites the id set by any earlier read or assignment.
        id = is.readInt();
        _version.deserialize(protoVersion, is);
        _members.deserialize(is);
    }

   /**
     * Returns this instance as a string for debugging.
     *
     * @return This group instance as a string.
     */
    public String toString() {
        return "Group["+id+"]: {"+_members+"}";
    }
}
