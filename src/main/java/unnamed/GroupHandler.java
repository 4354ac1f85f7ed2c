/*
 * Keeps the latest GroupState for each group id, taken from incoming packets, and reports each
 * group's epoch to the callbacks. updateGroup changes a known group's stamp and epoch and sends it
 * back.
 */
package unnamed;

import com.seltaren.foundation.utils.DataBuffer;

import java.io.DataInput;
import java.util.Hashtable;

/** Tracks group state and publishes group updates. */
public class GroupHandler extends BaseStateMgr 
{
    /**
     * Keyed by Integer group id; each incoming packet replaces the whole state for its group.
     */
    private Hashtable groups = new Hashtable();

    public GroupHandler() 
    {
        super(924, 944, 1);
    }

    /**
     * Returns false and sends nothing for a group not yet received. Otherwise it stamps the state
     * with the session id and sends a one-element buffer; a serialization failure is wrapped in
     * CryptoException.
     */
    public 
    boolean updateGroup(int groupId, IntSet epoch) 
    {
        GroupState state = (GroupState)groups.get(new Integer(groupId));
        if (state == null) {
            return false;
        }

        state.update(session.getSessionId(), epoch);

        DataBuffer buffer = createBuffer(outboundType, 1);

        try {
            state.write(protocolVersion, buffer);
        }
        catch (Exception e) {
            throw new CryptoException(this, "serialize group: ", e);
        }

        buffer.a();
        send(buffer);

        return true;

    }

    @Override
    protected 
    void readPacket(int type, DataInput input) 
    {
        GroupState state = GroupState.create2(protocolVersion, input);

        groups.put(new Integer(state.getGroupId()), state);

        if (callbacks != null) 
        {
            callbacks.onEpoch(state.getGroupId(), state.getEpoch()); 
        }
    }
}
