/*
 * Chat message model that can be filled from a received ECContainer or through its setters. It
 * also holds the key names used in such containers and the recipient groups with their numeric
 * ids.
 */
package com.seltaren.universal.miscellaneous;

import com.seltaren.foundation.utils.ECContainer;

public class ChatMessage implements IG2MMessage {

    /**
     * Keys looked up in an ECContainer; the constructor reads only the author, group, message and
     * send time keys.
     */
    public static final String CHAT_AUTHOR      = "CHAT_AUTHOR";
    public static final String CHAT_GROUP       = "CHAT_GROUP";
    public static final String CHAT_MESSAGE     = "CHAT_MESSAGE";
    public static final String CHAT_PRESENTERID = "CHAT_PRESENTERID";
    public static final String CHAT_RECIPIENTS  = "CHAT_RECIPIENTS";
    public static final String CHAT_SENDTIME    = "CHAT_SENDTIME";

    /**
     * Enum to recipient of a Chat panel
     */
    public enum RECIPIENT {
        Private(0), Everyone(1), Organizers(2), Presenter(3), Panelists(4);

        int groupId;

        private RECIPIENT(int groupId) {
            this.groupId = groupId;
        }

        /**
         * Maps a numeric group id back to its constant by a linear search. For example, 2 gives
         * Organizers, and an unknown id such as 7 gives null instead of throwing.
         */
        public static RECIPIENT valueOf(int groupId) {
            for (RECIPIENT recipient : RECIPIENT.values()) {
                if (recipient.getGroupId() == groupId) {
                    return recipient;
                }
            }
            return null;
        }

        public int getGroupId() {
            return this.groupId;
        }

        @Override
        public String toString() {
            return name();
        }
    }

    private int _recipientId;
    private RECIPIENT _recipientGroup;
    private String _text;
    private long _sentTime;
    private int _senderId;

    public ChatMessage() {

    }

    /**
     * Text and send time are read without a check, while author and group are optional. A
     * container without them leaves the sender id at 0 and the group null. The recipient id is
     * never read here and stays 0.
     */
    public ChatMessage(ECContainer container) {

        // retrieve the text
        _text = container.getString(CHAT_MESSAGE);

        // retrieve the send time
        _sentTime = container.getInt64(CHAT_SENDTIME);

        // retrieve the sender info 
        if (container.isMember(CHAT_AUTHOR)) {
            _senderId = container.getInt(CHAT_AUTHOR);
        }

        // retrieve the group recipient info
        if (container.isMember(CHAT_GROUP)) {
            // Stores null when the group id matches no constant.
            _recipientGroup = RECIPIENT.valueOf(container.getInt(CHAT_GROUP));
        }

    }

    // getter methods

    public RECIPIENT getRecipientGroup() {
        return _recipientGroup;
    }

    public int getRecipientId() {
        return _recipientId;
    }

    public int getSenderId() {
        return _senderId;
    }

    public long getSentTime() {
        return _sentTime;
    }

    public String getText() {
        return _text;
    }

    // setter methods

    public void setRecipientGroup(RECIPIENT recipientGroup) {
        _recipientGroup = recipientGroup;
    }

    public void setRecipientId(int recipientId) {
        _recipientId = recipientId;
    }

    public void setSenderId(int senderId) {
        _senderId = senderId;
    }

    public void setSentTime(long sentTime) {
        _sentTime = sentTime;
    }

    public void setText(String text) {
        _text = text;
    }
}
