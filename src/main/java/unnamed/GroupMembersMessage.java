package unnamed;

/** Event carrying the member IDs of a group.
 */
public class GroupMembersMessage extends SessionEvent2 {

    public int groupId; ///< The group identifier.
    public IntSet members; ///< The group member IDs.

    public GroupMembersMessage(ChannelInfo src, int groupId, IntSet members) {
        super(src, "groupMembers");
        this.groupId = groupId;
        // Keeps a new IntSet built from members, not the caller's instance.
        this.members = new IntSet(members);
    }
	
}
