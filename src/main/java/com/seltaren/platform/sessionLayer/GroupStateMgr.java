package com.seltaren.platform.sessionLayer;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.foundation.utils.DataBuffer;
import com.seltaren.foundation.utils.IntegerSet;

import java.io.DataInput;
import java.util.Hashtable;

public class GroupStateMgr extends BaseStateMgr {
    /**
     * Keyed by Integer group ID. A group is known only after one is received in _handleElement().
     */
    private Hashtable _groups = new Hashtable();
    // Group states.


    public GroupStateMgr() {
        super(924,
              944,
              eChTypeMCast);
    }

    /**
     * Changes the members of a known group and sends the new group state.
     *
     * @param gid ID of the group.
     * @param members New group member list.
     * @return true if the group was found and the change was sent.
     */
    public boolean setMembers(int gid, IntegerSet members) {
        // Only groups already received can be changed; an unknown ID logs and returns false.
        boolean success;
        GroupElement group =
            (GroupElement)_groups.get(new Integer(gid));
        if (group == null) {
            Log.error("Group "+gid+" not found.");
            success = false;
        } else {
            Log.info("GroupStateMgr: changing group["+gid+"] from "+group.
                     getMembers()+" to "+members);
            // The local element changes even when serialization below fails and false is returned.
            group.setMembers(_session.getParticipantId(), members);
            DataBuffer buf = _createSendBuffer(_sendScheme,
                                               1);
            try {
                group.serialize(_protocolVersion, buf);
            } catch (Exception e) {
                Log.error("GroupStateMgr: error serializing group: ", e);
                return false;
            }
            // Rewound so the send reads the buffer from its start.
            buf.rewind();
            _send(buf);
            success = true;
        }

        return success;
    }


    // OVERRIDEN METHODS -----------------------------------------------------

    /**
     * Stores a received group element and notifies the listener.
     * @param protocolVersion
     * @param is
     */
    protected void _handleElement(int protocolVersion,
                                  DataInput is) {
        // Replaces any stored group with the same id; the last element received wins.
        GroupElement group = GroupElement.create(_protocolVersion, is);
        // Save the current information for the group elements.
        //
        _groups.put(new Integer(group.id), group);

        // Notify the listener of the new group.
        //
        if (_listener != null) {
            _listener.handleGroupState(group.id, group.getMembers());
        }
    }
}
