/*
 * Routes chat between up to four group channels (all, organizers, panelists and presenters) and an
 * optional private messaging port. A group channel exists only when its constructor channel number
 * is nonzero. _createChatContainer wraps each outgoing text with the author, the send time and the
 * group. Incoming group packets arrive through onReceive, which maps the channel number to a
 * group, and private chats arrive through _handlePrivateChat. Both paths end in _newMessage, which
 * drops stale messages and raises a ChatMessageEvent to the listener.
 */
package com.seltaren.sharedlib.chat;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.foundation.utils.ECContainer;
import com.seltaren.foundation.utils.IntegerSet;
import com.seltaren.platform.MCAPI.IMSession;
import com.seltaren.sharedlib.shared.ExceptionLogger;
import com.seltaren.sharedlib.uMessaging.IUMessaging;

/**
 * Implementation of chat for G2M (Referred to as G2MChat to avoid confusion with Chat in General.)
 * 
 * Connects the IChatChannel and IUMessaging interfaces.
 */
 
public class G2MChat implements IG2MChat, IChatChannel.Listener, IUMessaging.Listener {
    
    /* Define strings */
    public static final String ChatPort = "Chat";
    public static final String CHAT_AUTHOR = "CHAT_AUTHOR";
    public static final String CHAT_MESSAGE = "CHAT_MESSAGE";
    public static final String CHAT_PRESENTERID = "CHAT_PRESENTERID";
    public static final String CHAT_SENDTIME = "CHAT_SENDTIME";
    public static final String CHAT_GROUP = "CHAT_GROUP";
    public static final String CHAT_RECIPIENTS = "CHAT_RECIPIENTS";
    
    /* Chat groups */
    public static final int GRP_NONE = 0;
    public static final int GRP_ALL = 1;
    public static final int GRP_ORGANIZERS = 2;
    public static final int GRP_PRESENTERS = 3;
    public static final int GRP_PANELISTS = 4;

    /* Public methods */
    public G2MChat(IMSession mSession, IUMessaging uMsg, int pktDeleteInterval, 
        int allChannel, int orgsChannel, int panelistsChannel, int presentersChannel, IG2MChat.Listener l) {
        // Counts the group channels that were created, used only to log an error when there are
        // none; construction still completes.
        int _numGrpChannelsInAttendeeSet = 0;
        _mSession = mSession;
        _uMessaging = uMsg;
        _pktDeleteInterval = pktDeleteInterval;
        this.allChannelNum = allChannel;
        this.orgsChannelNum = orgsChannel;
        this.panelistsChannelNum = panelistsChannel;
        this.presentersChannelNum = presentersChannel;
        _listenerRef = l;
        
        // A channel number of 0 means the group has no channel: its field stays null and its send
        // method cannot be used.
        if(0 != allChannel) {
            _allChannel = new ChatChannel(mSession, allChannel, _pktDeleteInterval, this /* IChatChannel listener */);
            _numGrpChannelsInAttendeeSet++;
        }
        if(0 != orgsChannel) {
            _orgsChannel = new ChatChannel(mSession, orgsChannel, _pktDeleteInterval, this /* IChatChannel listener */);
            _numGrpChannelsInAttendeeSet++;
        }
        if(0 != panelistsChannel) {
            _panelistsChannel = new ChatChannel(mSession, panelistsChannel, _pktDeleteInterval, this /* IChatChannel listener */);
            _numGrpChannelsInAttendeeSet++;
        }
        if(0 != presentersChannel) {
            _presentersChannel = new ChatChannel(mSession, presentersChannel, _pktDeleteInterval, this /* IChatChannel listener */);
            _numGrpChannelsInAttendeeSet++;
        }
        
        // Private chat is registered under the Chat port only when a messaging object is given;
        // otherwise send(String, int) throws.
        if(null != _uMessaging) {
            _uMessaging.addListener(ChatPort, this);
        }

        if(0 == _numGrpChannelsInAttendeeSet) {
            Log.error("Constructor should be called with at least 1 valid channel.");
        }
    }
    
    /**
     * Disposes this chat port
     */
    public void dispose() {
        /* Dispose channels */
        if(null != _allChannel) {
            _allChannel.dispose();
            _allChannel = null;
        }
        if(null != _orgsChannel) {
            _orgsChannel.dispose();
            _orgsChannel = null;
        }
        if(null != _panelistsChannel) {
            _panelistsChannel.dispose();
            _panelistsChannel = null;
        }
        if(null != _presentersChannel) {
            _presentersChannel.dispose();
            _presentersChannel = null;
        }
        // Clearing the session makes _handlePrivateChat ignore later private messages; the
        // messaging listener added in the constructor is not removed here.
        _mSession = null;
    }
    
    /**
     * Sends a private chat message
     *
     * @param message Message string
     * @param recipient Recipient ID
     */
    public void send(String message, int recipient) {
        if (_uMessaging == null)
            throw new RuntimeException("Not configured for private chat");
        ECContainer msgContainer = _createChatContainer(message, GRP_NONE);
        // The recipient list holds only the single addressee.
        msgContainer.setIntegerSetAsList(CHAT_RECIPIENTS, new IntegerSet(new int[] {recipient}));
        _uMessaging.send(recipient, ChatPort, msgContainer);
    }
    
    public void sendToAll(String message) {
        // Requires a nonzero all-channel number at construction, because otherwise _allChannel is
        // null; the other group send methods have the same requirement.
        _allChannel.send(_createChatContainer(message, GRP_ALL));
    }
    
    public void sendToOrganizers(String message) {
        _orgsChannel.send(_createChatContainer(message, GRP_ORGANIZERS));
    }
    
    public void sendToPanelists(String message) {
        _panelistsChannel.send(_createChatContainer(message, GRP_PANELISTS));
    }
    
    public void sendToPresenters(String message) {
        _presentersChannel.send(_createChatContainer(message, GRP_PRESENTERS));
    }
    
    private ECContainer _createChatContainer(String message, int group) {
        Log.info("Chat message sent to group " + group);

        ECContainer msgContainer = new ECContainer();
        // The author and the send time come from the session, so this must not run after dispose,
        // which sets _mSession to null.
        msgContainer.setInt(CHAT_AUTHOR, _mSession.getParticipantId());
        msgContainer.setInt64(CHAT_SENDTIME, _mSession.getTime());
        msgContainer.setString(CHAT_MESSAGE, message);
        // Private messages carry no group field; on receipt the group comes from the channel, or
        // is GRP_NONE for private chat, and this field is never read.
        if (group != GRP_NONE)
            msgContainer.setInt(CHAT_GROUP, group);
        return msgContainer;
    }
    
    public void start() {
        // Each configured channel subscribes in turn, then private messaging starts; channels that
        // the constructor left null are skipped.
        if(null != _allChannel) _allChannel.start();
        if(null != _orgsChannel)  _orgsChannel.start();
        if(null != _panelistsChannel)  _panelistsChannel.start();
        if(null != _presentersChannel)  _presentersChannel.start();
        
        if(null != _uMessaging) _uMessaging.start();
    }
    
    /* Group message received on one of the chat channels */
    public void onReceive(int stream, int channelNum, ECContainer container) {
        // Messages from negative streams are ignored without any logging.
        if (stream >= 0) {
            try {
                int group;
                // The first matching channel number wins, so if the all and organizer channels
                // both use number 5, messages on 5 are reported as GRP_ALL.
                if (channelNum == allChannelNum)
                    group = GRP_ALL;
                else if (channelNum == orgsChannelNum)
                    group = GRP_ORGANIZERS;
                else if (channelNum == panelistsChannelNum)
                    group = GRP_PANELISTS;
                else if (channelNum == presentersChannelNum)
                    group = GRP_PRESENTERS;
                else
                    throw new Exception("_handleGroupMessage() unexpected channel number " + channelNum);
                _newMessage(stream, group, container);
            } catch (Exception e) {
                // A channel number that matches no group, or a failure in _newMessage, is logged
                // here and is not passed back into ChatChannel.
                ExceptionLogger.log("Channel Number :" + channelNum, e);
            }
        } 
    }
    
    /**
     * [Event handler]
	 * callback function required to get notified of private messages
	 *
	 * @param senderID Sender ID
	 * @param senderName Sender name
	 * @param container Message container
	 */	
	public void _handlePrivateChat(int senderID, String senderName, ECContainer container) {
        // Returns silently once dispose has run; senderName is not used, so the event carries only
        // the sender id.
        if (null == _mSession) return;
        try {
           _newMessage(senderID, GRP_NONE, container);
        } catch (Exception e) {
            throw new RuntimeException("_handlePrivateChat ("+e.getMessage()+")"); 
        }
	}
    
    private void _newMessage(int senderId, int group /* all, org, panelist, presenter */, ECContainer msgContainer) {
		try {
            long sendTime = msgContainer.getInt64(CHAT_SENDTIME);
            // With deletion enabled, a message stamped before this session's join time is logged
            // and dropped. For example, with a join time of 5000, a message stamped 4900 is
            // dropped. With an interval of 0, every message is delivered.
            if (_pktDeleteInterval != 0 && sendTime < _mSession.getJoinTime()) {
                Log.info("Ignore out-of-date chat from " + senderId + " sent at " + sendTime);
            } else {
                String msgText = msgContainer.getString(CHAT_MESSAGE);
                Log.info("Chat message received from " + senderId + " for group " + group);

                /* Raise event */
                ChatMessageEvent msgEvent = new ChatMessageEvent(msgText, senderId, sendTime, group);
                _listenerRef.onReceive(msgEvent);
            }
		} catch (Exception e) {
            // Any failure, including a missing listener, is rethrown unchecked with only the
            // original message text.
            throw new RuntimeException("_newMessage() error (" + e.getMessage() + ")");
        }
	}
	
    /* Public data */
    public int allChannelNum, orgsChannelNum, panelistsChannelNum, presentersChannelNum;
    
    /* Private data */
    private IUMessaging _uMessaging;
    private int _pktDeleteInterval;
    private IMSession _mSession;
    
    private IG2MChat.Listener _listenerRef;
    
    /**
     * Each channel field is null when the matching constructor channel number was 0, and dispose
     * sets it to null again.
     */
    private ChatChannel _allChannel;
    private ChatChannel _orgsChannel;
    private ChatChannel _panelistsChannel;
    private ChatChannel _presentersChannel;
}
