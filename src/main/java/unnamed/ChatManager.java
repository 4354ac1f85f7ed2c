/*
 * Routes chat traffic for a meeting session. Incoming private and group messages become
 * ChatMessage objects added to the participant list model, and RMP-channel objects go out to the
 * registered ChatListeners. Outgoing messages are serialized by buildChatPayload and sent through
 * the peer channel or one of four per-scope ChatChannels. start must run before any send, because
 * it creates the time provider, the peer channel and the senders. stop closes them, and the
 * LifecycleListener registered in start calls restart to reopen them. A one-time welcome-setting
 * subscription turns the configured welcome text into a system message.
 */
package unnamed;

import roboguice.RoboGuice;
import unnamed.ChatMessage.ChatScope;

public class ChatManager implements ChatService, ContainerChannel.ContainerListener, SharedSettingListener, SharedObjectStream.StreamListener {

    /**
     * Created lazily by the synchronized getInstance, so one manager exists per process.
     */
    private static ChatService instance;

    private final String chatChannelName    = "Chat";
    private final String rmpChannelName     = "RMP";
    private final String welcomeChannelName = "WelcomeMsg";
    private final ListenerList<ChatListener> listeners = new ListenerList<>();

    private ChannelManager timeProvider;

    private SharedObjectStream channel;
    private ChatChannel everyoneSender;
    private ChatChannel organizersSender;
    private ChatChannel presenterSender;
    private ChatChannel panelistsSender;

    private LifecycleListener eventListener;

    private ParticipantList messageDispatcher;
    private RosterSource permissions;
    private AudioController session;

    private ChatManager()
    {
        RoboGuice.getInjector(AppEnvironment.getInstance().getContext()).injectMembers(this);
        this.messageDispatcher = ParticipantListModel.getInstance();
        this.permissions = ParticipantModel.getInstance();
        this.session = AttendeeListModel.getInstance();
    }

    public static synchronized ChatService getInstance()
    {
        if (instance == null)
        {
            instance = new ChatManager();
        }

        return instance;
    }

    /**
     * Handles a message arriving on a group ChatChannel, since start passes this manager to each
     * sender as its listener. Nothing is added unless the local user's hand-raised flag is set.
     * The container id is mapped back to a scope, so 21 becomes Organizers and an unrecognized id
     * such as 99 becomes Everyone.
     */
    @Override
    public void onContainer(int objId, int containerId, XmlStruct msgStruct)
    {
        if (!permissions.isHandRaised(session.getMyId())) {
            return;
        }

        ChatMessage message = new ChatMessage(msgStruct);
        message.setAuthorId(objId);
        message.setGroup(ChatRoleMap.fromCode(containerId));
        messageDispatcher.addMessage(message);
    }

    /**
     * Chat-channel objects become private messages only while the local user's hand is raised;
     * otherwise they match neither branch and are dropped. RMP objects skip that check and reach
     * every non-null listener unchanged.
     */
    @Override
    public void onObject(int objectId, String channelName, XmlStruct msgStruct)
    {
        if (chatChannelName.equalsIgnoreCase(channelName) &&
            permissions.isHandRaised(session.getMyId())) {

            ChatMessage message = new ChatMessage(msgStruct);
            message.setAuthorId(objectId);
            message.setGroup(ChatScope.Private);
            messageDispatcher.addMessage(message);

        } else if (rmpChannelName.equalsIgnoreCase(channelName)) {

            synchronized (listeners)
            {
                for (ChatListener listener : listeners)
                {
                    if (listener != null)
                        listener.onMessage(objectId, channelName, msgStruct);
                }
            }
        }
    }

    @Override
    public void addListener(ChatListener listener)
    {
        listeners.add(listener);
    }

    @Override
    public void onParticipantValue(String name, int masterId, XmlStruct value)
    {
        onGlobalValue(name, value);
    }

    @Override
    public void onGlobalValue(String name, XmlStruct value)
    {
        // handle welcome message event
        if (welcomeChannelName.equalsIgnoreCase(name))
        {
            // The subscription is dropped before the flags are checked, so it ends even when no
            // welcome text is shown.
            SettingsHolder.getInstance().unsubscribe(welcomeChannelName);

            boolean isValid = value.getBoolean("IsValid");

            if (isValid && value.getBoolean("WelcomeMsgEnabled"))
            {
                ChatMessage welcomeMessage = new ChatMessage();
                welcomeMessage.setMessage(value.getString("WelcomeMsgText"));
                messageDispatcher.addSystemMessage(welcomeMessage);
            }
        }
    }

    /**
     * Synchronized on the manager, so only one send runs at a time. start must have run, because
     * channel and the senders are null until then. For Private the message's role is the delivery
     * target on the Chat channel; group scopes go to the sender built for that scope.
     */
    @Override
    public synchronized void sendMessage(ChatMessage message)
    {
        XmlStruct msgStruct = buildChatPayload(message);

        switch (message.getGroup())
        {
        case Private:
            channel.deliver(message.getRole(), chatChannelName, msgStruct);
            break;

        case Everyone:
            everyoneSender.send(msgStruct);
            break;

        case Organizers:
            organizersSender.send(msgStruct);
            break;

        case Presenter:
            msgStruct.setInt("CHAT_PRESENTERID", permissions.getPresenterId());
            presenterSender.send(msgStruct);
            break;

        case Panelists:
            panelistsSender.send(msgStruct);
            break;

        default:
            break;
        }
    }

    /**
     * Holds author, server send time, text and CHAT_RECIPIENTS as a set containing only the
     * message's role, plus the scope's string value as CHAT_GROUP for every scope but Private. It
     * reads timeProvider, so it works only after start.
     */
    public XmlStruct buildChatPayload(ChatMessage message) {
        XmlStruct msgStruct = new XmlStruct(new DefaultXmlBuilderFactory());
        msgStruct.setInt("CHAT_AUTHOR", message.getAuthorId());
        msgStruct.setLong("CHAT_SENDTIME", timeProvider.getServerTime());
        msgStruct.setString("CHAT_MESSAGE", message.getMessage());

        // Private chats are not sent with a group name
        if (!message.getGroup().equals(ChatScope.Private))
            msgStruct.setString("CHAT_GROUP", message.getGroup().getValue());

        IntSet recipients = new IntSet();
        recipients.add(message.getRole());
        msgStruct.setIntegerSet("CHAT_RECIPIENTS", recipients);

        return msgStruct;
    }

    /**
     * The session is fetched first because the peer channel and all four senders are built with
     * it. This manager listens on the peer channel under both the Chat and RMP names. Each sender
     * is keyed by its ChatRoleMap code, 20 to 23, and gets this manager as listener.
     */
    @Override
    public void start()
    {
        DefaultXmlBuilderFactory xmlFactory = new DefaultXmlBuilderFactory();

        timeProvider = MeetingConnector.getInstance().getSession();

        this.eventListener = new LifecycleListener();
        MeetingConnector.getInstance().addListener(eventListener);

        channel = new PeerManager(timeProvider, xmlFactory);
        channel.addListener(chatChannelName, this);
        channel.addListener(rmpChannelName, this);

        everyoneSender = new ChatChannel(timeProvider, ChatRoleMap.toCode(ChatScope.Everyone), 500, this, xmlFactory);
        organizersSender = new ChatChannel(timeProvider, ChatRoleMap.toCode(ChatScope.Organizers), 500, this, xmlFactory);
        presenterSender = new ChatChannel(timeProvider, ChatRoleMap.toCode(ChatScope.Presenter), 500, this, xmlFactory);
        panelistsSender = new ChatChannel(timeProvider, ChatRoleMap.toCode(ChatScope.Panelists), 500, this, xmlFactory);

        SettingsHolder.getInstance().subscribe(welcomeChannelName, this);
    }

    /**
     * Only RMP-type payloads are delivered. The Chat type is refused with an IllegalAccessError
     * that points to sendMessage, and any other type is ignored without error.
     */
    @Override
    public void sendRmpMessage(int target, String type, XmlStruct struct)
    {
        if (rmpChannelName.equalsIgnoreCase(type))
        {
            channel.deliver(target, type, struct);
        }
        else if (chatChannelName.equalsIgnoreCase(type))
        {
            throw new IllegalAccessError( "ERROR: Please use sendChat(ChatMessage) to send Chat Messages to private Chat channel" );
        }
    }

    /**
     * The null checks let this run before start without failing, but the participant list model is
     * started in every case.
     */
    public void restart()
    {
        if (channel != null)
            channel.start();

        if (everyoneSender != null)
            everyoneSender.open();

        if (organizersSender != null)
            organizersSender.open();

        if (presenterSender != null)
            presenterSender.open();

        if (panelistsSender != null)
            panelistsSender.open();

        this.messageDispatcher.start();
    }

    @Override
    public void stop()
    {
        MeetingConnector.getInstance().removeListener(eventListener);

        if (channel != null)
            channel.stop();

        if (everyoneSender != null)
            everyoneSender.close();

        if (organizersSender != null)
            organizersSender.close();

        if (presenterSender != null)
            presenterSender.close();

        if (panelistsSender != null)
            panelistsSender.close();
    }

    @Override
    public void onReset() {

    }

    /**
     * Registered with MeetingConnector in start and removed in stop; its onShutdown reopens the
     * channel and senders through restart.
     */
    class LifecycleListener extends ResumableTask
    {
        private LifecycleListener() {}

        @Override
        public void onShutdown() throws Exception
        {
            ChatManager.this.restart();
        }
    }
}
