/*
 * Runs one client's membership in a session. setHandler validates the parameters, builds a join
 * request and connects a new protocol stack. Callbacks from that stack then move the state string
 * from INIT to JOINED, back and forth between JOINED and DISCONNECTED, and finally to TERMINATED.
 * Channels are kept in a table keyed by group and channel number, and channels created before the
 * join are attached and subscribed together once the join succeeds. All mutable state is guarded
 * by the lock taken from the schedule container, and events are handed to that container as tasks.
 */
package unnamed;

import java.util.Enumeration;

public class ClientSession extends TopicRegistry implements ChannelManager, SessionCallbacks {
    public static final IntSet defaultGroup = new IntSet(new int[]{2});
    private SessionParams sessionParams = null;
    private int joinResult = 0;
    /**
     * Sixteen random bytes, generated once per session object and sent as the join request
     * payload.
     */
    private final byte[] seed = new SecureRandomImpl().generateSeed(16);
    private SessionHost protocolStack = null;
    protected ElementRequest dispatcher = new ElementRequest();
    protected GroupHandler groupManager = new GroupHandler();
    /**
     * Lifecycle state, compared by string: "INIT", "JOINED", "DISCONNECTED" or "TERMINATED". Most
     * channel operations refuse to act unless it is "JOINED".
     */
    private String state = "INIT";
    /**
     * Set by closeAll and by the shutdown states in onStateChange, so that a later disconnect
     * terminates with "leftSession" instead of reporting a lost connection.
     */
    private boolean leaving = false;
    /**
     * Added to the local clock to give session time. lastTime holds the largest value returned so
     * far, so session time never goes backwards.
     */
    private long timeOffset = 0;
    private long lastTime = 1;
    private long joinTime = 0;
    private ChannelTable channels = new ChannelTable();
    /**
     * Channel keys the server has announced, each with its type code; consulted when a plain
     * subscription is requested.
     */
    private ChannelTable advertised = new ChannelTable();
    /**
     * Subscriptions requested before their channel was advertised, each with the type asked for.
     * onChannelFlow enables the flow once a matching advertisement arrives.
     */
    private ChannelTable speculated = new ChannelTable();
    /**
     * Maps a channel number to its current anchor id (an IntBox) for channels tracked by
     * onFlowDenied. It is set to null when the session is disposed.
     */
    private IntKeyMap anchors = new IntKeyMap();
    private IntKeyMap pendingSubscriptions = new IntKeyMap();
    /**
     * Per-participant status records keyed by session id, filled in by onSessionInfo.
     */
    private IntKeyMap participants = new IntKeyMap();
    protected ScheduleContainer transport;
    protected Object lock;

    public ClientSession(ScheduleContainer scheduleContainer) {
        transport = scheduleContainer;
        // Every synchronized block in this class uses the container's lock, so session state and
        // the container's scheduled work share one monitor.
        lock = transport.getLock();
        Log2.info("Platform " + VersionInfo2.getVersion() + " " + VersionInfo2.getPlatform());
    }

    // Implement ChannelInfo
    @Override
    public String getName() {
        synchronized (lock) {
            return state;
        }
    }

    @Override
    public int getId() {
        synchronized (lock) {
            return joinResult;
        }
    }

    @Override
    public long getCreatedTime() {
        synchronized (lock) {
            long result = 0;
            // Before the join there is no server time, so 0 is returned.
            if (!state.equals("INIT")) {
                result = SystemClock.getInstance().now() + timeOffset;
                // Example: local now 1000 with timeOffset 500 gives 1500. If lastTime is already
                // 1600, 1600 is returned, so successive calls never decrease.
                if (lastTime < result) {
                    lastTime = result;
                }
                result = lastTime;
            }
            return result;
        }
    }

    @Override
    public long getExpiryTime() {
        synchronized (lock) {
            return joinTime;
        }
    }

    @Override
    public void setHandler(SessionParams sessionParams) {
        Log2.info("MSession.join(): session=" + sessionParams.sessionId +
            " CPV=" + sessionParams.protocolVersion +
            " method=" + sessionParams.connectionSpec +
            " " + Text2.join(sessionParams.servers));
        // Validation happens outside the lock, and an invalid parameter set throws without
        // touching any state.
        if (sessionParams.isValid()) {
            synchronized (lock) {
                // Only one join is allowed per object. Any state other than INIT, including after
                // a termination, throws.
                if (state.equals("INIT")) {
                    this.sessionParams = sessionParams;
                    ConnectRequest joinRequest = buildJoinRequest();
                    joinRequest.extension = new AutoSubscribeOptions();
                    // Queued auto-subscriptions are copied into the join request's extension so
                    // that they are requested together with the join.
                    if (pendingSubscriptions.count() > 0) {
                        for (Enumeration it = pendingSubscriptions.elementValues(); it
                            .hasMoreElements();) {
                            AutoSubscribe sub = (AutoSubscribe) it.nextElement();
                            joinRequest.extension.subscriptions.addElement(sub);
                        }
                    }
                    // The stack is built from sessionParams, which is why sessionParams is
                    // assigned just above.
                    protocolStack = createProtocolStack();
                    try {
                        protocolStack.connect(joinRequest);
                    } catch (Exception e) {
                        // The new stack is closed and cleared, and the state stays INIT.
                        protocolStack.setCallbacks((SessionCallbacks) null);
                        protocolStack.close();
                        protocolStack = null;
                        throw new SetException(this, "Unable to join session.", e);
                    }
                } else {
                    Log2.error("Cannot join in state " + state);
                    throw new SetException(this, "invalid state " + state);
                }
            }
        } else {
            throw new SetException(this, "Invalid session parameter.");
        }
    }

    @Override
    public void addListener(TransportType sessionTransportType) {
        // The transport type's numeric code is stored in the parameters and passed to a live stack
        // as its participant id, matching what createProtocolStack does when the stack is created.
        int port = sessionTransportType.type;
        synchronized (lock) {
            Log2.info("MSession.setConnectionSpec(): method= " + port);
            if (sessionParams != null) {
                sessionParams.connectionSpec = sessionTransportType;
            }
            if (protocolStack != null) {
                protocolStack.setParticipantId(port);
            }
        }
    }

    /**
     * Leaves the session. When joined, the leave is requested from the server;
     * otherwise the session is terminated directly.
     */
    @Override
    public void closeAll() {
        synchronized (lock) {
            Log2.info("MSession: leaving session, current state " + state);
            leaving = true;
            // When joined, the leave goes through the dispatcher, and a later onDisconnect sees
            // leaving and terminates with "leftSession". In any other state, termination is
            // immediate.
            if (state.equals("JOINED")) {
                dispatcher.requestAll();
            } else {
                terminateWithReason("leftSession");
            }
        }
    }

    @Override
    public void removeChannel(int channelId) {
        synchronized (lock) {
            dispatcher.requestElement(channelId);
        }
    }

    @Override
    public void setChannelParams(int id, int param) {
        synchronized (this.lock) {
            // param is a channel type code mapped by toOptionCode; for example, 274 becomes 2.
            int options = toOptionCode(param);
            this.dispatcher.requestRange(id, options);
        }
    }

    /**
     * Updates the epochs of an existing group.
     */
    @Override
    public void setChannelEpoch(int id, IntSet epochs) {
        synchronized (lock) {
            // A false result from updateGroup is only logged; the caller gets no error.
            if (!groupManager.updateGroup(id, epochs)) {
                Log2.error("MSession: group does not exist.");
            }
        }
    }

	@Override
	public Channel2 openChannelWithEpochs (int channelNumber, IntSet txEpochs, IntSet rxEpochs)
	{
		ChannelImpl result = null;
        final int channelType = 3;
		
        // Null epoch sets fall back to defaultGroup, the set {2}.
        txEpochs = (txEpochs == null) ? defaultGroup : txEpochs;
        rxEpochs = (rxEpochs == null) ? defaultGroup : rxEpochs;
        synchronized (lock) {
            if (state.equals("JOINED")) {
                // Channels opened this way always live in group 2000000000 and are created as type
                // 3.
                ChannelId key = new ChannelId(2000000000, channelNumber);
                result = getOrCreateChannel(key, channelType, txEpochs, rxEpochs);
            } else {
                Log2.error("MSession: activate channel in state " + state);
            }
        }
        return result;
	}

    /**
     * Opens a channel in this participant's group; the epochs are used for
     * reading, writing or both depending on the channel type.
     */
    @Override
    public Channel2 openChannelWithEpoch(int channelNumber, int channelType, IntSet epochs) {
        ChannelImpl result = null;
        synchronized (lock) {
            if (state.equals("JOINED")) {
                // resolveGroup uses the stack's session id as the group for types 1 and 2, and
                // 2000000000 for type 3. It throws if the session id is not positive and the type
                // is not 3.
                int group = resolveGroup(channelType, protocolStack.getSessionId());
                ChannelId key = new ChannelId(group, channelNumber);
				epochs = (epochs == null) ? defaultGroup : epochs;
				// Type 1 gets the epochs as its readable set, type 2 as its writable set and type
				// 3 as both. Any other type is logged and null is returned.
				switch (channelType) {
                    case 1:
                        result = getOrCreateChannel(key, channelType, epochs, null);
                        break;
                    case 2:
                        result = getOrCreateChannel(key, channelType, null, epochs);
                        break;
                    case 3:
                        result = getOrCreateChannel(key, channelType, epochs, epochs);
                        break;
                    default:
                        Log2.error("MSession: activate unsupported channel type " + channelType);
				}
            } else {
                Log2.error("MSession: activate channel in state " + state);
            }
        }
        return result;
    }

    @Override
    public Channel2 getChannel(int groupNumber, int channelType) {
        synchronized (lock) {
            // Java monitors are reentrant, so the nested synchronized block in
            // openChannelWithEpoch does not block. groupNumber is passed as the channel number,
            // together with the default epoch set.
            return openChannelWithEpoch(groupNumber, channelType, defaultGroup);
        }
    }

    @Override
    public Channel2 openChannel(int epoch, int channelNumber, int channelType) {
        ChannelImpl result = null;
        synchronized (lock) {
            if (state.equals("JOINED")) {
                // Both epoch sets are null, so getOrCreateChannel treats this as a plain
                // subscription and checks it against the advertisements.
                ChannelId key = new ChannelId(resolveGroup(channelType, epoch), channelNumber);
                result = getOrCreateChannel(key, channelType, null, null);
            } else {
                Log2.error("MSession: subscribe to channel in state " + state);
            }
        }
        return result;
    }

    // Channels of type 3 always use group 2000000000; others need a positive group.
    private int resolveGroup(int channelType, int group) {
		// Example: type 3 with group 0 gives 2000000000. Type 1 with group 0 or -5 throws. Type 2
		// with group 42 gives 42.
		int result = group;
		if (channelType == 3) {
			result = 2000000000;
		}
		else if (group <= 0) {
			throw new SetException(this, "unsupported channel type");
		}
		return result;
	}

    // Implement callback from SessionHost
    @Override
    public void onTimeOffset(long joinTimestamp) {
        synchronized (lock) {
            // On the first success the session id is recorded, the state becomes JOINED and the
            // clock offset is derived. For example, joinTimestamp 5000 with a local time of 1200
            // gives a timeOffset of 3800, so getCreatedTime starts at 5000.
            if (state.equals("INIT")) {
                joinResult = protocolStack.getSessionId();
                state = "JOINED";
                joinTime = joinTimestamp;
                lastTime = joinTime;
                timeOffset = joinTime - SystemClock.getInstance().now();
                // Channels opened while in INIT were only put in the table; here they are
                // attached, subscribed and started.
                for (Enumeration it = channels.values(); it.hasMoreElements();) {
                    enableChannel((ChannelImpl) it.nextElement());
                }
                dispatchEvent(new SessionEvent2(this, "joined"));
            } else if (state.equals("DISCONNECTED")) {
                Log2.info("MSession: reconnected");
                state = "JOINED";
                dispatchEvent(new SessionEvent2(this, "reconnected"));
            } else {
                Log2.warn("MSession: unexpected handleJoinSuccess() in state " + state);
            }
        }
    }

    @Override
    public void onJoinFailed(int reason) {
        synchronized (lock) {
            // The flag passed to JoinFailedEvent records whether the failure came before the first
            // join completed.
            if (reason == 6016) {
                // dismissed
                terminate(new SessionEvent2(this, "dismissed"));
            } else {
                // join failed
                terminate(new JoinFailedEvent(this, state.equals("INIT"), reason));
            }
        }
    }

    /**
     * Handles loss of the connection according to the current state.
     */
    @Override
    public void onDisconnect(int reason) {
        synchronized (lock) {
            Log2.info("MSession.handleDisconnect(): reason = " + reason
                    + " state=" + state + " leaving=" + leaving);
            // Order matters: a requested leave takes precedence over every other reason, then
            // reason 7, then the state-based cases.
            if (leaving) {
                terminateWithReason("leftSession");
            } else if (reason == 7) {
                terminateWithReason("securityError");
            } else if (state.equals("INIT")) {
                // In INIT the session is not terminated; an event is dispatched and the state
                // stays INIT.
                if (reason == 5) {
                    dispatchEvent(new SessionEvent2(this, "joinTimeout"));
                } else {
                    dispatchEvent(new JoinFailedEvent(this, true, 0));
                }
            } else if (state.equals("JOINED") || state.equals("DISCONNECTED")) {
                // Repeated disconnects while DISCONNECTED dispatch connectionLost again.
                state = "DISCONNECTED";
                dispatchEvent(new SessionEvent2(this, "connectionLost"));
            } else {
                Log2.error("MSession.handleDisconnect(): invalid state/event");
            }
        }
    }

    @Override
    public void onRoundTrip(long rtt) {
        synchronized (lock) {
            timeOffset = rtt;
        }
    }

    @Override
    public void onFlowDenied(int newId, int channel) {
        synchronized (lock) {
            Log2.debug("MSession.handleAnchorChange() to anchor " + newId
                    + " for channel " + channel);

            // Only channel numbers registered in anchors are handled; any other channel is just
            // logged.
            if (anchors.find(channel) == null) {
                Log2.error("MSession.handleAnchorChange: channel " + channel
                        + " NOT registered for anchor-tracking.");
            } else {
                ChannelId anchorKey = new ChannelId(newId, channel);
                ChannelImpl peripheral = (ChannelImpl) channels.get(anchorKey);
                // The first time this anchor is seen for the channel, a new channel is built with
                // the type of the channel stored under group 0, added to the table and enabled.
                if (peripheral == null) {
                    ChannelImpl pipe = (ChannelImpl) channels
                            .get(new ChannelId(0, channel));
                    peripheral = createChannel(pipe.getChannelNumber(), anchorKey);
                    channels.put(anchorKey, peripheral);
                    enableChannel(peripheral);
                } else if (((IntBox) anchors.find(channel)).value == newId) {
                    // No change for the anchor
                    return;
                } else if (protocolStack.tryAttachChannel(anchorKey)) {
                    peripheral.attach(protocolStack.getChannelSink(), newId, 0);
                } else {
                    Log2.error("MSession.handleAnchorChange: Unable to switch to " + anchorKey);
                    return;
                }
                // Reached after creating or reattaching a channel; the new anchor is recorded
                // before listeners are told.
                anchors.store(channel, new IntBox(newId));
                dispatchEvent(new AnchorChangedEvent(this, newId, channel));
            }
        }
    }

    @Override
    public void onChannelReady(ChannelId anchorKey) {
        synchronized (lock) {
            Log2.debug("Channel enabled: " + anchorKey);
            ChannelImpl channel = (ChannelImpl) channels.get(anchorKey);
            // start is called at most once per channel; a repeated ready callback or an unknown
            // key does nothing.
            if (channel != null && !channel.isStarted()) {
                channel.start();
            }
        }
    }

    /**
     * Records an advertised channel and enables the flow on a pending
     * speculative subscription of the same type.
     */
    @Override
    public void onChannelFlow(ChannelId anchorKey, CarryPolicy policy) {
        synchronized (lock) {
            int type = ChannelTypes.fromChannelType(policy);
            if (Log2.isLoggable(10)) {
                Log2.debug("Channel advertised: " + anchorKey + "," + type);
            }
            // A type result of 0 is ignored and nothing is recorded.
            if (type != 0) {
                advertised.put(anchorKey, new IntBox(type));
                if (type != 0) {
                    IntBox specType = (IntBox) speculated.get(anchorKey);
                    if (specType != null) {
                        Log2.debug("Enable flow on speculated channel " + anchorKey);
                        // The speculative entry is removed whether or not the types match, so a
                        // mismatched request is dropped after logging.
                        speculated.remove(anchorKey);
                        if (specType.value == type) {
                            protocolStack.enableFlow(anchorKey, policy);
                        } else {
                            Log2.error("MSession: attempt to subscribe to channel " + anchorKey
                                    + "," + type + " as type " + specType);
                        }
                    }
                    // The event is only built when someone is subscribed to channelAdvertised.
                    if (hasTopic("channelAdvertised")) {
                        dispatchEvent(new ChannelAdvertisedEvent(this, anchorKey.group, anchorKey.id,
                                type));
                    }
                }
            }
        }
    }

    @Override
    public void onStateChange(int state) {
        synchronized (lock) {
            // States 4 through 7 all end the session as a shutdown, and other values are ignored.
            // Setting leaving first means a following disconnect callback only reaches the
            // already-terminated path.
            switch (state) {
                case 4:
                case 5:
                case 6:
                case 7:
                    leaving = true;
                    terminateWithReason("sessionShutdown");
                    break;
            }
        }
    }

    @Override
    public void onEpoch(int id, IntSet newEpochs) {
        // Nothing is stored; the event is sent only when there is a groupMembers listener.
        if (hasTopic("groupMembers")) {
            dispatchEvent(new GroupMembersMessage(this, id, newEpochs));
        }
    }

    /*
     * A null message publishes the collected participant status; otherwise the
     * status of one participant is updated.
     */
    @Override
    public void onSessionInfo(ChannelParams msg) {
        if (msg == null) {
            if (hasTopic("participantStatus")) {
                // The collected participants map is passed to the event as it is.
                dispatchEvent(new ParticipantStatusEvent(this, participants));
            }
        } else {
            ParticipantState statusData = (ParticipantState) participants.find(msg.sessionId);
            // A record is created on the first message for a participant id and then updated in
            // place.
            if (statusData == null) {
                statusData = new ParticipantState();
                participants.store(msg.sessionId, statusData);
            }
            // Flag mapping: bitrate 0 means video is enabled, mode 1 means audio is enabled and
            // quality 1 means sharing.
            statusData.videoEnabled = msg.bitrate == 0;
            statusData.audioEnabled = msg.mode == 1;
            statusData.sharing = msg.quality == 1;

            // height 1 to 4 maps to presence 256 to 259; any other value resets presence to 0.
            switch (msg.height) {
                case 1:
                    statusData.presence = 256;
                    break;
                case 2:
                    statusData.presence = 257;
                    break;
                case 3:
                    statusData.presence = 258;
                    break;
                case 4:
                    statusData.presence = 259;
                    break;
                default:
                    statusData.presence = 0;
                    break;
            }

            // width 1 gives state 272, width 2 gives 274 and width 3 gives 273. Any other width
            // leaves the previous state untouched.
            switch (msg.width) {
                case 1:
                    statusData.state = 272;
                    break;
                case 2:
                    statusData.state = 274;
                    break;
                case 3:
                    statusData.state = 273;
                    break;
            }
        }
    }

    // Additional friend methods
    protected SessionHost createProtocolStack() {
        // The transport is built from sessionParams.encrypted, this object becomes the callback
        // target, and the dispatcher, the group manager and three more handlers are registered in
        // that order.
        EpSession protocol = new EpSession(createTransport(), new DefaultComponentFactory(),
                transport);
        protocol.setParticipantId(sessionParams.connectionSpec.type);
        protocol.setServers(sessionParams.servers);
        protocol.setCallbacks(this);
        protocol.addHandler(dispatcher);
        protocol.addHandler(groupManager);
        protocol.addHandler(new PositionMessage());
        protocol.addHandler(new ChannelStateMgr());
        protocol.addHandler(new StateHandler());
        return protocol;
    }

    /**
     * These protected factories let a subclass swap the transport or the channel class.
     */
    protected StackFactory createTransport() {
        return new TransportFactory(sessionParams.encrypted, true);
    }

    protected ChannelImpl createChannel(int type, ChannelId channelKey) {
        return new ChannelImpl(type, channelKey, transport);
    }

    // Private utility
    private void terminateWithReason(String reason) {
        terminate(new SessionEvent2(this, reason));
    }

    private void terminate(SessionEvent2 event) {
        // Termination is idempotent: a second call only logs, so the event is dispatched once.
        if (state.equals("TERMINATED")) {
            Log2.info("MSession._terminate(): already terminated");
        } else {
            Log2.info("MSession: terminating " + event.getName());
            // Channels and the stack are torn down before the state changes and the event is
            // queued.
            disposeSession();
            state = "TERMINATED";
            dispatchEvent(event);
        }
    }

    private void disposeSession() {
        // detaches all channels and closes the protocol stack.
        Log2.info("MSession: disposing session.");
        // Each channel is detached separately. An exception from one is logged by cleanupChannel
        // and does not stop the rest.
        for (Enumeration it = channels.values(); it.hasMoreElements();) {
            cleanupChannel((ChannelImpl) it.nextElement());
        }
        if (protocolStack != null) {
            // Callbacks are cleared before close so that the closing stack cannot call back into
            // this session.
            protocolStack.setCallbacks((SessionCallbacks) null);
            protocolStack.close();
        }
        protocolStack = null;
        anchors = null;
    }

    private ChannelImpl getOrCreateChannel(ChannelId id, int type, IntSet readable, IntSet writable) {
        ChannelImpl result = (ChannelImpl) channels.get(id);
        if (result != null) {
            // An existing channel requested with a different type yields null rather than a second
            // channel.
            if (result.getChannelNumber() != type) {
                result = null;
            }
        } else {
            CarryPolicy properties = ChannelTypes.toProperties(type);
            // Unknown type codes get no channel; null is returned after a warning.
            if (properties == null) {
                Log2.warn("Creating channel " + id + " with unsupported type " + type);
            } else {
                Log2.debug("Creating channel " + id + " of type " + type);
                result = createChannel(type, id);
                channels.put(id, result);
                // During INIT the channel is only stored, and onTimeOffset enables it after the
                // join.
                if (!state.equals("INIT")) { // during join, reference added to channel table
                    Log2.debug("Enable channel " + id);
                    if (result.attach(protocolStack.getChannelSink(), id.group, protocolStack.getSessionId())) {
                        protocolStack.subscribeWithEpochs(id, properties, result, readable, writable);
                    }
                    // No epoch sets means a plain subscription. If the channel is not yet
                    // advertised, it is parked in speculated for onChannelFlow. If it is
                    // advertised with the same type, flow is enabled now. A type clash returns
                    // null.
                    if (readable == null && writable == null) {
                        IntBox advType = (IntBox) advertised.get(id);
                        if (advType == null) {
                            Log2.debug("subscribe to " + id + "," + type + " not activated");
                            speculated.put(id, new IntBox(type));
                        } else if (advType.value == type) {
                            protocolStack.enableFlow(id, properties);
                        } else {
                            Log2.error("MSession: attempt to subscribe to channel " + id + ","
                                    + advType + " as type " + type);
                            result = null;
                        }
                    }
                }
            }
        }
        return result;
    }

    private void enableChannel(ChannelImpl channel) {
        Log2.debug("Enable channel " + channel.toString());
        CarryPolicy properties = ChannelTypes.toProperties(channel.getChannelNumber());
        // The channel is subscribed and started only if attach succeeds.
        if (channel.attach(protocolStack.getChannelSink(), channel.getChannelId(),
                protocolStack.getSessionId())) {
            protocolStack.subscribe(
                    new ChannelId(channel.getChannelId(), channel.getChannelType()), properties,
                    channel);
            channel.start();
        }
    }

    private void cleanupChannel(ChannelImpl channel) {
        try {
            channel.detach();
        } catch (Exception err) {
            Log2.error("MSession: error cleaning up channel " + channel.toString() + "\n"
                    + err.toString());
        }
    }

    protected void dispatchEvent(final SessionEvent2 event) {
        synchronized (lock) {
            final ClientSession session = this;
            // Delivery is wrapped in a CallbackTask and handed to the container's dispatchAll,
            // instead of calling dispatch from inside the caller's synchronized block.
            CallbackTask task = new CallbackTask(new Refreshable() {
                @Override
                public void refresh() {
                    session.dispatch(event);
                }
            });
            transport.dispatchAll(task);
        }
    }

    private ConnectRequest buildJoinRequest() {
        ConnectRequest join = new ConnectRequest();
        join.clientVersion = sessionParams.protocolVersion;
        // A fixed role of 5 and the per-session seed are sent along with the session id, cookie,
        // protocol version and option code taken from the parameters.
        join.role = 5;
        join.payload = this.seed;
        join.sessionId = sessionParams.sessionId;
        join.token = sessionParams.cookie;
        join.options = toOptionCode(sessionParams.channelType);
        return join;
    }

    // Maps a channel type code (272, 273, 274) to its option code.
    private int toOptionCode(int type) {
        // Example: 273 gives 3, 274 gives 2, and 272 or any other value gives 1.
        int value;
        switch (type) {
            case 273:
                value = 3;
                break;

            case 274:
                value = 2;
                break;

            default:
                value = 1;
                break;
        }
        return value;
    }
}
