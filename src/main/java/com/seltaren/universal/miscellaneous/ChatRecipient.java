/*
 * Identifies who a chat message goes to: either a single participant, always paired with the
 * Private group, or one of the shared group instances. compareTo sorts group recipients before
 * participant recipients, and equals matches by participant first and then by group, so instances
 * can be sorted and looked up in collections.
 */
package com.seltaren.universal.miscellaneous;

import com.seltaren.universal.models.Participant;

public class ChatRecipient implements Comparable {

    /**
     * Shared instances for the group targets. Since equals compares groups, a new ChatRecipient
     * built for the same group equals these.
     */
    public static ChatRecipient Everyone    = new ChatRecipient(ChatMessage.RECIPIENT.Everyone);
    public static ChatRecipient Organizers  = new ChatRecipient(ChatMessage.RECIPIENT.Organizers);
    public static ChatRecipient Presenter   = new ChatRecipient(ChatMessage.RECIPIENT.Presenter);
    public static ChatRecipient Panelists   = new ChatRecipient(ChatMessage.RECIPIENT.Panelists);

    private Participant _participant;

    private ChatMessage.RECIPIENT _recipientGroup = ChatMessage.RECIPIENT.Everyone;

    public ChatRecipient(Participant participant) {
        _recipientGroup = ChatMessage.RECIPIENT.Private;
        _participant = participant;
    }

    public ChatRecipient(ChatMessage.RECIPIENT recipientGroup) {
        _recipientGroup = recipientGroup;
        _participant = null;
    }

    @Override
    public int compareTo(Object obj) {
        // Anything that is not a ChatRecipient compares as equal, returning 0.
        if (obj == null || !(obj instanceof ChatRecipient)) {
            return 0;
        }

        ChatRecipient other = (ChatRecipient)obj;

        if ((_participant != null) && (other.getParticipant() != null)) {
            return _participant.compareTo(other.getParticipant());
        }
        else {
            // Group recipients, which have no participant, sort before participant recipients.
            if ((_participant == null) && (other.getParticipant() != null)) {
                return -1;
            }
            else {
                if ((_participant != null) && (other.getParticipant() == null)) {
                    return 1;
                }
                else {
                    if ((_recipientGroup == null) && (other.getRecipientGroup() != null)) {
                        return -1;
                    }
                    else {
                        if ((_recipientGroup != null) && (other.getRecipientGroup() == null)) {
                            return 1;
                        }
                        else {
                            if ((_recipientGroup != null) && (other.getRecipientGroup() != null)) {
                                // Orders groups by id. For example, Everyone (1) against Panelists
                                // (4) gives -3, so Everyone comes first.
                                return _recipientGroup.getGroupId() - other.getRecipientGroup().getGroupId();
                            }
                        }
                    }
                }
            }
        }

        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        ChatRecipient other = (ChatRecipient)obj;
        // A participant recipient is compared only by its participant, whatever its group.
        if (_participant != null) {
            return _participant.equals(other._participant);
        }

        if (_recipientGroup != null) {
            return _recipientGroup.equals(other._recipientGroup);
        }

        // Reached only when both the participant and the group are null.
        return false;
    }

    // getter

    public Participant getParticipant() {
        return _participant;
    }

    public ChatMessage.RECIPIENT getRecipientGroup() {
        return _recipientGroup;
    }
}
