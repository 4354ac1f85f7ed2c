/*
 * Joins a session through an ordered list of servers and fails over between them. connect() stores
 * the request and calls connectOrAttach, which picks connect, attach or reconnect, then starts the
 * current server's SessionStack and hands it the request. onJoinResult checks the response in
 * handleJoinResponse; on success it creates peers (first connect only) and a FlowControlHandler,
 * and starts every registered handler. onJoinError marks the session as disconnecting and starts
 * the heartbeat task; onTimer, the timer callback, either retries the same server or moves
 * currentServer round-robin. setServers must run before connect.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/** 
 * Joins a session through a list of servers and handles success and
 * failure to join, reconnecting or failing over to the next server.
 */
public 
class EpSession 
implements PacketListener, SessionHost, JoinListener
{
    /**
     * Reset on every join result. onTimer asks it whether another attempt on the current server
     * remains before moving to the next server.
     */
    private RetryLimiter joinTimer;
    /**
     * Built once by setServers, in the order returned by Server.sortByState. It is null until then
     * and again after close. Each entry holds that server's connection, options, flow listener,
     * payload and channel.
     */
    private ServerEntry servers[] = null;
    /**
     * Index into servers. onTimer advances it and wraps it to 0; updateServers moves it so that it
     * keeps pointing at the same server id.
     */
    private int currentServer = 0;

    /** The current join request. */
    private ConnectRequest joinRequest = null;

    /**
     * Starts at -1 until setParticipantId runs. It is pushed into each server's options and into
     * the options built for every new connection.
     */
    private int participantId = -1;

    /**
     * May be null; each use here checks for null first. Passed on to the handlers and to each new
     * flow listener.
     */
    private SessionCallbacks callbacks = null;

    /** Set on disconnect, cleared again when a join succeeds. */
    private boolean disconnecting = false;

    private StackFactory connectionFactory;
    private StreamFactory configSource;

    /**
     * Peer registry from configSource; supplies the ids for the two peers created on a connect
     * response.
     */
    private ChannelManager2 sessionState = null;

    /**
     * Stays null until the first type-1 (connect) response is accepted, so subscribe and
     * joinChannel need a completed join.
     */
    private UserPeerApi channelSink = null;
    /**
     * Peer for the current server, created together with channelSink; it is the source of carriers
     * for adaptors and for the flow listener.
     */
    private Peer channelTable = null;
    /**
     * Holds adaptors for channels outside the current server's group. They are replayed to every
     * new connection and repointed to the current connection on each accepted join.
     */
    private ChannelTable channelMap = new ChannelTable();

    /**
     * Policies given to subscribeWithEpochs, so an attach join can request those flows again from
     * the new listener.
     */
    private ChannelTable flowMap = new ChannelTable();

    /** The protocol handlers.*/
    private Vector handlers = new Vector();

    /**
     * Shared by the heartbeat task, the HeartbeatHandler and every stack the factory creates.
     */
    private ScheduleContainer timerService;
    private TimerTask2 heartbeat;

    private static int retryLimit = 3;

    /**
     * Handlers registered here have no callbacks yet; setCallbacks passes the callbacks to them
     * later.
     */
    public 
    EpSession(
        StackFactory factory, 
        StreamFactory configSource, 
        ScheduleContainer timerService) 
    {
        joinTimer = new RetryLimiter(retryLimit, 90000L);
        this.connectionFactory = factory;
        this.configSource = configSource;
        sessionState = configSource.createChannelManager();
        this.timerService = timerService;

        // The heartbeat task targets this session and is started from onJoinError.
        heartbeat = new TimerTask2(this, 0L, timerService);
        heartbeat.reset(500L, true);

        // Registered first, so close, setJoinRequest and start reach it together with any handlers
        // added later.
        handlers.addElement(
            new HeartbeatHandler(this, this.timerService));

    }

    /**
     * The handler gets the current callbacks, which may still be null. It gets the join request
     * only on the next connect, because notifyHandlers runs only there.
     */
    public 
    void addHandler(BaseStateMgr handler) 
    {
        handlers.addElement(handler);
        handler.setCallbacks(callbacks);
        handler.attach(this);
    }

    
    /**
     * May be called only once; a second call throws Error. The sorted order decides the failover
     * order, starting at index 0.
     */
    public 
    void setServers(Server[] serverList) 
    {
        if (servers != null) {
            throw new Error("Server list already set.");
        }

        Server[] sorted = Server.sortByState(serverList);

        servers = new ServerEntry[sorted.length];

        for (int i=0; i<sorted.length; i++) {
            servers[i] = new ServerEntry();
            servers[i].server = sorted[i];
        }
    }

    /**
     * Reaches only the handlers in the vector. Flow listeners that already exist keep the
     * callbacks they were given when they were created.
     */
    @Override
    public 
    void setCallbacks(SessionCallbacks callbacks) 
    {
        this.callbacks = callbacks;
        for (int i=0; i<handlers.size(); i++) {
            ((BaseStateMgr)handlers.elementAt(i)).setCallbacks(callbacks);
        }
    }

    /**
     * Throws CryptoException if setServers has not run. The stored request is later changed in
     * place: its type, capabilities, participantId and cookie.
     */
    @Override
    public 
    void connect(ConnectRequest request) 
    {
        if (servers == null) {
            throw new CryptoException(this, "server undefined");
        }
        joinRequest = request;
        notifyHandlers();
        connectOrAttach();
    }

    private 
    void notifyHandlers() 
    {
        for (int i=0; i<handlers.size(); i++) {
            ((BaseStateMgr)
                handlers.elementAt(i)).setJoinRequest(joinRequest);
        }
    }

    /**
     * changed is worked out before the field is overwritten. Example: the current server has a
     * connection and the id goes from 5 to 7, so changed is true, every server's options get 7,
     * and onJoinError(0) reports a disconnect. If the id is the same or there is no connection,
     * the new id is only stored and passed on.
     */
    @Override
    public 
    void setParticipantId(int participantId) 
    {
        ServerEntry entry;
        if (servers == null) {
            entry = null;
        } else {
            entry = servers[currentServer];
        }
        boolean changed = (entry != null) &&
            (entry.connection != null) &&
            (participantId != this.participantId);

        this.participantId = participantId;

        if (servers == null) {
            return;
        }

        for (int i=0; i<servers.length; i++) {
            DeviceFactory options = servers[i].session;

            if (options != null) {
                options.setMethod(this.participantId);
            }
        }

        if (changed) {
            onJoinError(0);
        }
    }

    /**
     * Order matters: stop the heartbeat, close the handlers, then release the servers. Handlers
     * and servers are nulled, so the instance cannot be reused. Expects setServers to have run.
     */
    @Override
    public 
    void close() 
    {
        heartbeat.cancel();

        Enumeration handlerList = handlers.elements();
        while (handlerList.hasMoreElements()) {
            ((BaseStateMgr)handlerList.nextElement()).close();
        }

        handlers = null;

        for (int i=0; i<servers.length; i++) {
            ServerEntry entry = servers[i];
            if (entry.listener != null) {
                entry.listener.close();
            }
            if (entry.connection != null) {
                entry.connection.isConnected();
            }
        }

        servers = null;
    }

    /**
     * Looks for an adaptor stored under the same id in group 0. If one exists and the server peer
     * has a carrier for the channel, that carrier is given to the adaptor. Otherwise it returns
     * false and changes nothing.
     */
    @Override
    public
    boolean tryAttachChannel(ChannelId channel)
    {
        ChannelId client = new ChannelId(0, channel.id);
        PeerChannelAdaptor adaptor = 
            (PeerChannelAdaptor)channelMap.get(client);

        if (adaptor == null) {
            return false;
        }

        Carrier password = channelTable.getCarrier(channel);
        if (password == null) {
            return false;
        }

        adaptor.setCarrier(password);
        return true;
    }

    /**
     * A channel already in channelMap is ignored. A new one is created in the sink; if no group-0
     * adaptor can take it, its carrier is enabled and a new adaptor bound to the current
     * connection is queued. Root-group channels report updates to the callbacks through
     * ChannelUpdateHandler.
     */
    @Override
    public 
    void subscribe(ChannelId channel, CarryPolicy prop, EpochListener listener) 
    {
        boolean exists = channelMap.contains(channel);

        if (exists) {
            return;
        }

        channelSink.createChannel2(channel, prop);

        if (listener != null) {
            channelSink.setEpochListener(channel, listener);
        }

        if (tryAttachChannel(channel)) {
            return;
        }

        Carrier carrier = channelTable.getCarrier(channel);

        carrier.setEnabled(true);

        SessionStack connection = servers[currentServer].connection;
        PeerChannelAdaptor adaptor = 
            new PeerChannelAdaptor(channel, connection, carrier);

        if (channel.isRootGroup()) {
            adaptor.setHandler(new ChannelUpdateHandler(callbacks));
        }
        queueChannel(adaptor);
    }

    /**
     * A channel in the current server's group goes only to that connection and is not kept. Any
     * other channel is sent to every connected server and stored in channelMap for later replay.
     * Example: current server id 12; a group-12 channel is sent once, a group-4 channel goes to
     * all servers and into the map.
     */
    private 
    void queueChannel(PeerChannelAdaptor adaptor) 
    {

        ServerEntry entry = servers[currentServer];

        ChannelId datachannel = adaptor.getChannel();
        if (datachannel.group == entry.server.serverId) {
            entry.connection.send(adaptor);
        } else {
            for (int i=0; i<servers.length; i++) {
                if (servers[i].connection != null) {
                    servers[i].connection.send(adaptor);
                }
            }

            adaptor.setConnection(entry.connection);
            channelMap.put(datachannel, adaptor);
        }
    }

    /**
     * The policy is recorded before subscribing. skipFlowRequest is true, so flow is requested
     * only in the epoch loop, and only when at least one epoch set is given.
     */
    @Override
    public 
    void subscribeWithEpochs(
        ChannelId channel, 
        CarryPolicy prop, 
        EpochListener listener, 
        IntSet firstEpochs, 
        IntSet secondEpochs) 
    {
        flowMap.put(channel, prop);
        subscribeInternal(channel, prop, listener, true, firstEpochs, secondEpochs);
    }

    /**
     * Asks every server that already has a flow listener to request the flow, without epoch sets.
     */
    @Override
    public 
    void enableFlow(ChannelId channel, CarryPolicy prop) 
    {
        Log2.debug("EPSession: enable flow for channel " + channel);

        for (int i=0; i<servers.length; i++) {
            if (servers[i].listener != null) {
                servers[i].listener.
                requestFlow(channel, prop, true, null, null);
            }
        }
    }

    /**
     * The current server id is captured first so its new index can be found. Example: id 7 at
     * index 0 moves to index 2, so currentServer becomes 2. If no entry has that id, the index
     * stays as it was. A new array counts as a change only by reference.
     */
    @Override
    public 
    void updateServers(ServerElement element) 
    {
        ServerEntry updated[] = servers;
        int id = servers[currentServer].server.serverId;

        updated = ServerUpdater.updateServers(updated, currentServer, element);
        if (updated != servers) {
            servers = updated;
            for (int i=0; i<servers.length; i++) {
                int serverId = servers[i].server.serverId;
                Log2.info("EPSession: server["+i+"], id="+serverId);
                if (serverId == id) {
                    currentServer = i;
                }
            }
            Log2.info(
                "EPSession: server list updated, current = " + 
                currentServer);
        }
    }

    /**
     * Returns the participant id that a connect response copied into the join request, or 0 with
     * no request. FlowControlHandler compares channel groups against it.
     */
    @Override
    public 
    int getSessionId() 
    {
        return ((joinRequest == null) ? 0 : joinRequest.participantId);
    }

    @Override
    public 
    UserPeerApi getChannelSink() 
    {
        return channelSink;
    }

    @Override
    public 
    void joinChannel(
        ChannelId channel, 
        CarryPolicy prop, 
        EpochListener listener) 
    {
        subscribeInternal(channel, prop, listener, false, null, null);
    }

    /**
     * A new channel is created and queued; for an existing one only the listener is updated. The
     * direct requestFlow needs the current entry to have a listener, that is, an accepted join.
     * With epoch sets, only the current server's listener gets them and the others get nulls.
     * Because requestFlow ignores a channel it already holds, the loop does not override an
     * earlier request.
     */
    private 
    void subscribeInternal(
        ChannelId channel, 
        CarryPolicy prop, 
        EpochListener listener, 
        boolean skipFlowRequest, 
        IntSet firstEpochs, IntSet secondEpochs) 
    {
        boolean exists = channelMap.contains(channel);

        if (!exists) {
            channelSink.createChannel2(channel, prop);
        }

        if (listener != null) {
            channelSink.setEpochListener(channel, listener);
        }

        ServerEntry entry = servers[currentServer];

        if (!exists) {
            Carrier carrier = channelTable.getCarrier(channel);
            SessionStack connection = entry.connection;
            queueChannel(
                new PeerChannelAdaptor(channel, connection, carrier));
        }

        if (!skipFlowRequest) {
            entry.listener.requestFlow(channel, prop, true, null, null);
        }

        if ((firstEpochs != null) || (secondEpochs != null)) {
            for (int i=0; i<servers.length; i++) {
                if (servers[i].listener != null) {
                    boolean isCurrent = (i == currentServer);
                    servers[i].listener.requestFlow(
                        channel, 
                        prop, 
                        true, 
                        isCurrent ? firstEpochs : null, 
                        isCurrent ? secondEpochs : null);
                }
            }
        }
    }

    /**
     * The retry limiter is reset on every response, whether accepted or not. A failure only
     * reports the status; it does not start a reconnect here.
     */
    @Override
    public 
    void onJoinResult(ConnectRequest request, ConnectResponse login) 
    {
        joinTimer.reset();
        boolean joined = handleJoinResponse(request, login);

        if (joined) {
            disconnecting = false;
            if (callbacks != null) {
               callbacks.onTimeOffset(login.timestamp);
            }
        }
        else {
                if (callbacks != null) {
                    callbacks.onJoinFailed(login.status);
                }
        }
    }

    /**
     * Checks the status, the type match, and that the sessionId echoes the server id placed in
     * capabilities. Type 1 creates the local peer, the channel sink and the server peer. Type 3
     * verifies the payload and only re-enables sync, returning early. Types 1 and 2 continue: they
     * store the payload, send the query, create a fresh flow listener and start all handlers.
     */
    private 
    boolean handleJoinResponse(
        ConnectRequest request, 
        ConnectResponse login) 
    {
        Log2.info(
            "Session join: "+
            "server=" + login.sessionId + " " + 
            "result=" + login.status + " " +
            "participantID=" + login.participantId + " " + 
            "channel=" + login.channel);


        // 2000: join accepted
        if (login.status != 2000) {
            return false;
        }

        if (request.type != login.type) {
            Log2.error(
                "handleConnect: "+
                "request type " + request.type + " "+
                "response type " + login.type);
            return false;
        }

        if (request.capabilities != login.sessionId) {
            Log2.error("handleConnect: verification of server id failed");
            return false;
        }


        // The channel is taken only from the first accepted response for this server; the flow
        // listener binds to it.
        ServerEntry entry = servers[currentServer];
        if (entry.channel == null) {
            entry.channel = login.channel;
        }

        SessionStack connection = entry.connection;
        // Adaptors are repointed before anything else, so queued channels follow the connection
        // that has just been accepted.
        Enumeration adaptors = channelMap.values();
        while (adaptors.hasMoreElements()) {
            PeerChannelAdaptor adaptor = 
                (PeerChannelAdaptor)adaptors.nextElement();
            adaptor.setConnection(connection);
        }

        switch (request.type) {
        case 1: // connect
            // Copied into the request so that getSessionId and later reconnects use the assigned
            // id.
            joinRequest.participantId = login.participantId;
            joinRequest.cookie = login.cookie;

            Peer localPeer =
                configSource.createPeer(
                    sessionState.nextId(),
                    login.participantId,
                    false);
            sessionState.addPeer2(localPeer);
            channelSink = configSource.createUserPeer(localPeer, sessionState);

            channelTable =
                configSource.createPeer(
                    sessionState.nextId(), entry.server.serverId, true);
            sessionState.addPeer2(channelTable);
            break;
        
        case 3: // reconnect
            // The reconnect must return the same payload stored by the earlier join; a mismatch
            // returns false, which onJoinResult reports as a failed join.
            if (!Text2.bytesEqual(entry.payload, login.payload)) {
                Log2.error(
                    "handleConnect: "+ 
                    "verification of neighbor cookie failed");
                return false;
            }

            notifyParticipant();
            entry.listener.setSyncEnabled(true);
            return true;
        }

        // A payload on any server makes the next connectOrAttach choose attach; a payload on this
        // server makes it choose reconnect.
        entry.payload = login.payload;

        connection.send(request.toQueryString(login));

        // Replaces any earlier listener for this entry and is bound before start, because start
        // uses the peer.
        entry.listener = 
            new FlowControlHandler(this, request.channel.id);
        entry.listener.setCallbacks(callbacks);
        entry.listener.bind(channelTable, entry.channel);
        
        entry.listener.start(
            request.clientVersion, 
            login.sessionId, 
            login.participantId);

        for (int i = 0; i < handlers.size(); i++) {
            ((BaseStateMgr) handlers.elementAt(i))
                .start(
                    request.clientVersion, 
                    login.sessionId, 
                    login.participantId);
        }

        // A fresh listener starts with no pending flows, so flows recorded by subscribeWithEpochs
        // are requested again.
        if (request.type == 2) { // attach
            ChannelId channels[] = flowMap.keys();
            for (int i=0; i<channels.length; i++) {
                entry.listener.requestFlow(channels[i], 
                    (CarryPolicy)flowMap.get(channels[i]), true, null, null);
            }
        }

        return true;
    }

    /**
     * The heartbeat is started on every call. The rest runs once per disconnect, until an accepted
     * join clears the flag.
     */
    @Override
    public 
    void onJoinError(int status) 
    {
        heartbeat.start();
        
        if (disconnecting) {
            return;
        }
        
        disconnecting = true;
        
        /* Set flow control mode on the flow listener to off while we 
         * wait for reconnection */

        FlowControlHandler listener = servers[currentServer].listener;
        if (listener != null) 
        {
            listener.setSyncEnabled(false);
        }
        
        Log2.info("EPSession disconnecting: " + status);
        
        if (callbacks != null) 
        {
            callbacks.onDisconnect(status);
        }
    }
    
    
    /** Timer callback: reconnect to the current server while retries
     * remain, otherwise move on to the next server. */
    @Override
    public 
    void onTimer() 
    {
        // The stack is stopped in both branches. On a retry the same stack is restarted as a
        // reconnect.
        SessionStack connection = servers[currentServer].connection;
        connection.stop();
        
        if (joinTimer.hasNextAttempt()) 
        {
            logState("reconnect");
            joinRequest.type = 3;
            joinSession(connection);
        }
        else
        {
            // Example with 3 servers: index 2 goes to 3, which wraps to 0.
            currentServer++;
            if (currentServer == servers.length) 
            {
                currentServer = 0;
            }

            connectOrAttach();
        }
    }
    
    /**
     * Any exception from starting the stack or handing it the request is wrapped in
     * CryptoException with its cause.
     */
    private 
    void joinSession(SessionStack connection) 
    {
        try {
            connection.start();
            connection.setJoinRequest(joinRequest);
        }
        catch (Exception exception) {
            throw new CryptoException(
                this, 
                "Unable to join session.", 
                exception);
        }
    }
    
    /** Request types: 1 connect, 2 attach, 3 reconnect. */
    private 
    void connectOrAttach() 
    {

        // Example: only server 0 has a payload. With currentServer 1 the request is an attach;
        // with currentServer 0 it becomes a reconnect, reusing the existing stack.
        String action = "connect";
        joinRequest.type = 1;
        for (int i=0; i<servers.length; i++) 
        {
            if (servers[i].payload != null) 
            {
                joinRequest.type = 2;
                action = "attach";
                break;
            }
        }

        ServerEntry entry = servers[currentServer];
        // handleJoinResponse rejects a response whose sessionId differs from this value.
        joinRequest.capabilities = entry.server.serverId;

        SessionStack connection = entry.connection;
        // Each attempt on a server without a payload builds new options and a new stack. The
        // options are kept in entry.session so setParticipantId can update them, and every adaptor
        // is replayed to the new stack.
        if (entry.payload == null) //new connection
        {
            DeviceFactory options = connectionFactory.getOptions();
            options.configure(entry.server.addresses);
            options.setMethod(participantId);

            entry.session = options;

            connection = connectionFactory.createStack(this, this.timerService);
            connection.setConnectionInfo(options);
            entry.connection = connection;

            Enumeration adaptors = channelMap.values();
            while (adaptors.hasMoreElements()) {
                connection.send((PeerChannelAdaptor)adaptors.nextElement());
            }
        }
        else 
        {
            action = "reconnect";
            joinRequest.type = 3;
        }

        logState(action);
        joinSession(connection);
    }


    /**
     * Used after a reconnect to tell every handler which server it is now on.
     */
    private 
    void notifyParticipant() 
    {
        int serverId = servers[currentServer].server.serverId;
        for (int i=0; i<handlers.size(); i++) {
            ((BaseStateMgr)handlers.elementAt(i)).setServerId(serverId);
        }
    }
    
    private 
    void logState(String action) 
    {
        Log2.info(
            "EPSession "+action+" " + 
            "server["+currentServer+"] "+
            "id="+servers[currentServer].server.serverId);
    }
}
