package com.seltaren.sharedlib.chat;

/**
 * Value object for one received chat message. For group chat the sender id is the stream number.
 */
public class ChatMessageEvent {
    
    /* Public constants */
    public static final String MESSAGE_ARRIVED = "ChatMessage";
    
    /* Public methods */
    
    /*
     * Constructor
     */
	public ChatMessageEvent(String message, int senderId, long sendTime, int grpSender) {
        _msg = message;
        _senderId = senderId;
        _timeSent = sendTime;
        _group = grpSender;
    }
    
    /* Returns the message itself */
    public String getMessage() {
        return _msg;
    }
    
    public int getSenderId() {
        return _senderId;
    }
	
	public String getSenderName() {
		return (_senderName);
	}
    
    /* Get time sent */
    public long getTimeSent() {
        return _timeSent;
    }
    
    /* Get group chat was sent to */
    public int getGroup() {
        return _group;
    }
    
    /* Private variables */
    private String _msg;
    private int _senderId;
	private String _senderName;
    private long _timeSent;
    private int _group;
}
