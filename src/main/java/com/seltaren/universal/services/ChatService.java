/*
 * Runs in-meeting chat over the current session through one private messaging channel and four
 * group channels (everyone, organizers, presenter, panelists). Incoming messages go into the chat
 * model and outgoing ones are encoded as ECContainers. initChannels must run first: it creates the
 * channels and registers a session listener, and the channels start only when that listener gets
 * joinSucceeded. dispose unregisters the listeners and tears the channels down. Shared settings
 * for the welcome message and the CanChat flag update participants and notify the chat-ability
 * listeners, while RMP private messages are passed on to the private-message listeners.
 */
package com.seltaren.universal.services;

import com.seltaren.foundation.utils.ECContainer;
import com.seltaren.foundation.utils.IntegerSet;
import com.seltaren.platform.MCAPI.IMSession;
import com.seltaren.sharedlib.chat.ChatChannel;
import com.seltaren.sharedlib.chat.IChatChannel;
import com.seltaren.sharedlib.sharedsettings.ISharedSettingsListener;
import com.seltaren.sharedlib.uMessaging.IUMessaging;
import com.seltaren.sharedlib.uMessaging.UMessaging;
import com.seltaren.universal.helpers.MCSConnector;
import com.seltaren.universal.helpers.MSessionListener;
import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.universal.miscellaneous.ChatMessage;
import com.seltaren.universal.miscellaneous.SharedSettingsMgrSingleton;
import com.seltaren.universal.models.ChatModel;
import com.seltaren.universal.models.IChatModel;
import com.seltaren.universal.models.IParticipantModel;
import com.seltaren.universal.models.Participant;
import com.seltaren.universal.models.ParticipantModel;
import com.seltaren.universal.util.ListenersManager;

import java.util.ArrayList;

import roboguice.RoboGuice;

public class ChatService implements IChatService, IChatChannel.Listener, IUMessaging.Listener, ISharedSettingsListener
{
    /**
     * Setting names and private-channel message types. They are compared case-insensitively,
     * except CANCHAT in newSettingEvent, which uses an exact equals.
     */
    private final static String CANCHAT = "CanChat";
    private final static String CHAT = "Chat";
    private final static String RMP = "RMP";
    private final static String WELCOME = "WelcomeMsg";

    private ChatChannel _everyoneChannel;
    private ChatChannel _organizersChannel;
    private ChatChannel _panelistsChannel;
    private ChatChannel _presentersChannel;
    /**
     * The CHAT and RMP type strings registered on this channel are the values _handlePrivateChat
     * branches on.
     */
    private IUMessaging _privateChannel;
    private IMSession _session;
    private SessionListener _sessionListener;
    private final ListenersManager<IPrivateMessageListener> _privateMessageListeners = new ListenersManager<IChatService.IPrivateMessageListener>();
    private final ListenersManager<IChatAbilityToggleListener> _chatAbilityToggleListeners = new ListenersManager<IChatService.IChatAbilityToggleListener>();
    private IChatModel _chatModel;
    private IParticipantModel _participantModel;

    // Singleton
    private static IChatService _instance;

    public static synchronized IChatService getInstance()
    {
        if (_instance == null)
        {
            _instance = new ChatService();
        }

        return _instance;
    }

    private ChatService()
    {
        // Injection needs the application context from ApplicationModel, so that model must be
        // ready before the first getInstance call.
        RoboGuice.getInjector(ApplicationModel.getInstance().getContext()).injectMembers(this);
        _chatModel = ChatModel.getInstance();
        _participantModel = ParticipantModel.getInstance();
    }

    private class SessionListener extends MSessionListener
    {
        public SessionListener()
        {
        }

        /**
         * Starting the channels only after the join succeeds keeps them from starting on a session
         * that is not yet joined. Each chat-ability listener then gets the model's current canChat
         * value so the UI can refresh.
         */
        @Override
        public void joinSucceeded() throws Exception
        {
            startChannels();

            // now that the chat services are ready to use, alert the listeners
            // so the UI can do its thing if need be.
            for (IChatAbilityToggleListener curListener : _chatAbilityToggleListeners)
            {
                if (curListener != null)
                {
                    curListener.onChatAbilityToggled(_chatModel.canChat());
                }
            }
        }
    };

    /**
     * A private chat is dropped when the local participant cannot chat. RMP messages are forwarded
     * whatever the chat permission, while holding the lock on the listener collection. Any other
     * type is ignored.
     */
    public void _handlePrivateChat(int sourceParticipantId, String type, ECContainer container)
    {
        if (CHAT.equalsIgnoreCase(type) && _participantModel.getMe().canChat())
        {
            // Handle a private chat
            ChatMessage chatMessage;

            chatMessage = new ChatMessage(container);
            chatMessage.setSenderId(sourceParticipantId);
            // The Private group separates this message from ones that arrived on a group channel,
            // which get their group from the channel id instead.
            chatMessage.setRecipientGroup(ChatMessage.RECIPIENT.Private);
            _chatModel.addChatMessage(chatMessage);
        }
        else if (RMP.equalsIgnoreCase(type))
        {
            // Handle an RMP.
            synchronized (_privateMessageListeners)
            {
                for (IPrivateMessageListener listener : _privateMessageListeners)
                {
                    if (listener != null)
                    {
                        listener.onNewMessage(sourceParticipantId, type, container);
                    }
                }
            }
        }
    }

    /**
     * The settings listeners are removed only while a session still exists. Each channel is
     * null-checked because dispose may run before initChannels. The fields are not cleared, so the
     * singleton keeps its references to the disposed channels.
     */
    public void dispose()
    {
        MCSConnector.getInstance().unregisterListener(_sessionListener);
        if (MCSConnector.getInstance().sessionExists())
        {
            SharedSettingsMgrSingleton.getInstance().removeListener(WELCOME);
            SharedSettingsMgrSingleton.getInstance().removeListener(CANCHAT);
        }
        if (_privateChannel != null)
        {
            _privateChannel.dispose();
        }
        if (_everyoneChannel != null)
        {
            _everyoneChannel.dispose();
        }
        if (_organizersChannel != null)
        {
            _organizersChannel.dispose();
        }
        if (_presentersChannel != null)
        {
            _presentersChannel.dispose();
        }
        if (_panelistsChannel != null)
        {
            _panelistsChannel.dispose();
        }
    }

    /**
     * The session is fetched first because every channel is built on it. The channel numbers come
     * from ChannelRecipientMap (20 to 23) and the delete interval is IChatService.deleteInterval
     * (500). The channels are created here but are started only in startChannels.
     */
    public void initChannels()
    {
        _session = MCSConnector.getInstance().getSession();
        _sessionListener = new SessionListener();
        MCSConnector.getInstance().registerListener(_sessionListener);
        _privateChannel = new UMessaging(_session);
        _privateChannel.addListener(CHAT, this);
        _privateChannel.addListener(RMP, this);
        _everyoneChannel = new ChatChannel(_session,
                ChannelRecipientMap.getChannelNumber(ChatMessage.RECIPIENT.Everyone),
                deleteInterval, this);
        _organizersChannel = new ChatChannel(_session,
                ChannelRecipientMap.getChannelNumber(ChatMessage.RECIPIENT.Organizers),
                deleteInterval, this);
        _presentersChannel = new ChatChannel(_session,
                ChannelRecipientMap.getChannelNumber(ChatMessage.RECIPIENT.Presenter),
                deleteInterval,
                this);
        _panelistsChannel = new ChatChannel(_session,
                ChannelRecipientMap.getChannelNumber(ChatMessage.RECIPIENT.Panelists),
                deleteInterval, this);
        // The settings subscriptions are added last, so a settings event handled through them
        // finds the channels already created.
        SharedSettingsMgrSingleton.getInstance().addListener(WELCOME, this);
        SharedSettingsMgrSingleton.getInstance().addListener(CANCHAT, this);
    }

    public void newGlobalSettingEvent(String settingName, ECContainer newValue)
    {
        if (WELCOME.equalsIgnoreCase(settingName))
        {
            // We are done with the welcome message.
            SharedSettingsMgrSingleton.getInstance().removeListener(WELCOME);

            // This will cause the WelcomeMessage to load
            if (newValue.getBool("IsValid")
                    && newValue.getBool("WelcomeMsgEnabled"))
            {
                ChatMessage message = new ChatMessage();
                message.setText(newValue.getString("WelcomeMsgText"));
                _chatModel.addWelcomeMessage(message);
            }
        }
        // Global setting to toggle chat ability: updates the attendees, then
        // notifies the listeners about the global change in the 2nd for loop.
        else if (CANCHAT.equalsIgnoreCase(settingName))
        {
            // Each attendee gets the new flag. Every listener is called once per attendee other
            // than the local participant, and then once more with the global value. For example,
            // with three attendees, one of them local, and two listeners, this gives four
            // per-participant calls followed by two global calls.
            boolean canChat = newValue.getBool("Value");
            ArrayList<Participant> participants = ParticipantModel.getInstance().getParticipants();
            IMSession session = MCSConnector.getInstance().getSession();
            for (Participant curParticipant : participants)
            {
                if (curParticipant.getRole() == Participant.Role.eAttendee)
                {
                    curParticipant.setOrganizerAllowsChat(canChat);
                    for (IChatAbilityToggleListener curListener : _chatAbilityToggleListeners)
                    {
                        if (curListener != null && curParticipant.getId() != session.getParticipantId())
                        {
                            curListener.onChatAbilityToggled(curParticipant, canChat);
                        }

                    }
                }
            }

            for (IChatAbilityToggleListener curListener : _chatAbilityToggleListeners)
            {
                if (curListener != null)
                {
                    curListener.onChatAbilityToggled(canChat);
                }
            }
        }
    }

    /**
     * resourceId is the participant the setting applies to. If it is the local participant,
     * listeners get the boolean-only overload; otherwise they get the participant overload. Every
     * other setting name goes to the global handler, and resourceId is ignored.
     */
    public void newSettingEvent(String settingName, int resourceId,
            ECContainer newValue)
    {
        if (CANCHAT.equals(settingName))
        {
            // This is a participant can chat event so trigger that without
            // updating the chat model
            Participant participant = ParticipantModel.getInstance()
                    .getParticipant(resourceId);
            IMSession session = MCSConnector.getInstance().getSession();
            boolean canChat = newValue.getBool("Value");
            participant.setOrganizerAllowsChat(canChat);
            for (IChatAbilityToggleListener curListener : _chatAbilityToggleListeners)
            {
                if (curListener != null)
                {
                    if (resourceId == session.getParticipantId())
                    {
                        curListener.onChatAbilityToggled(canChat);
                    }
                    else
                    {
                        curListener.onChatAbilityToggled(participant, canChat);
                    }
                }
            }
        }
        // This is for all the other global settings
        else
        {
            newGlobalSettingEvent(settingName, newValue);
        }

    }

    /**
     * Handles group-channel chat only when the local participant can chat. The channel id is
     * mapped back to a recipient group, and an unknown id is treated as Everyone.
     */
    public void onReceive(int sourceParticipantId, int channelId,
            ECContainer container)
    {
        if (_participantModel.getMe().canChat())
        {
            // Handle a channel chat
            ChatMessage chatMessage;

            chatMessage = new ChatMessage(container);
            chatMessage.setSenderId(sourceParticipantId);
            chatMessage.setRecipientGroup(ChannelRecipientMap.getRecipient(channelId));
            _chatModel.addChatMessage(chatMessage);
        }
    }

    public void registerListener(IChatAbilityToggleListener listener)
    {
        _chatAbilityToggleListeners.registerListener(listener);
    }

    public void registerListener(IPrivateMessageListener listener)
    {
        _privateMessageListeners.registerListener(listener);
    }

    /**
     * Synchronized so that concurrent sends cannot interleave. The log UI source is overwritten by
     * each case, and one log entry is written after the send whatever the group.
     */
    public synchronized void sendChat(ChatMessage message)
    {
        LoggingService.LogBuilder builder = new LoggingService.LogBuilder();
        builder.setUISource("ChatService");
        ECContainer container = toECContainer(message);

        switch (message.getRecipientGroup())
        {
        case Private:
            builder.setUISource("SendChatPrivate");
            _privateChannel.send(message.getRecipientId(), CHAT, container);
            break;
        case Everyone:
            builder.setUISource("SendChatEveryone");
            _everyoneChannel.send(container);
            break;
        case Organizers:
            builder.setUISource("SendChatOrganizers");
            _organizersChannel.send(container);
            break;
        case Presenter:
            builder.setUISource("SendChatPresenter");

            // Presenter messages carry the current presenter id in the container in addition to
            // the common fields.
            container.setInt("CHAT_PRESENTERID",
                    _participantModel.getPresenterId());
            _presentersChannel.send(container);

            break;
        case Panelists:
            builder.setUISource("SendChatPanelists");
            _panelistsChannel.send(container);
            break;
        }

        LoggingService.getInstance().log(builder.create(), null);
    }

    /**
     * RMP payloads go out unchanged. CHAT is refused with an IllegalAccessError so that private
     * chats pass through sendChat and its container encoding. Any other docId is ignored silently.
     */
    public void sendPrivateMessage(int recipient, String docId, ECContainer np)
    {
        if (RMP.equalsIgnoreCase(docId))
        {
            // An RMP message
            _privateChannel.send(recipient, docId, np);
        }
        else if (CHAT.equalsIgnoreCase(docId))
        {
            // A private Chat message.
            IllegalAccessError ex = new IllegalAccessError("ERROR: Please use sendChat(ChatMessage) to send Chat Messages to private Chat channel");
            throw (ex);
        }
    }

    @Override
    public void sharedSettingsEnabled()
    {
    }
    /**
     * Each channel is null-checked, so calling this before initChannels only initializes the chat
     * model.
     */
    public void startChannels()
    {
        if (_privateChannel != null)
        {
            _privateChannel.start();
        }
        if (_everyoneChannel != null)
        {
            _everyoneChannel.start();
        }
        if (_organizersChannel != null)
        {
            _organizersChannel.start();
        }
        if (_presentersChannel != null)
        {
            _presentersChannel.start();
        }
        if (_panelistsChannel != null)
        {
            _panelistsChannel.start();
        }
        _chatModel.init();
    }

    /**
     * Reads the send time from _session, so initChannels must have run first. CHAT_GROUP is left
     * out for private messages. CHAT_RECIPIENTS always holds exactly one id, the message's
     * recipient id, even for group messages.
     */
    public ECContainer toECContainer(ChatMessage message)
    {
        ECContainer container = new ECContainer();
        container.setInt("CHAT_AUTHOR", message.getSenderId());
        container.setInt64("CHAT_SENDTIME", _session.getTime());
        container.setString("CHAT_MESSAGE", message.getText());
        if (!message.getRecipientGroup().equals(ChatMessage.RECIPIENT.Private))
        {
            container.setInt("CHAT_GROUP", message.getRecipientGroup()
                    .getGroupId());
        }

        IntegerSet ids = new IntegerSet();

        ids.add(message.getRecipientId());
        container.setIntegerSetAsList("CHAT_RECIPIENTS", ids);

        return container;
    }

    public void unregisterListener(IChatAbilityToggleListener listener)
    {
        this._chatAbilityToggleListeners.unregisterListener(listener);
    }

    public void unregisterListener(IPrivateMessageListener listener)
    {
        _privateMessageListeners.unregisterListener(listener);
    }

}
