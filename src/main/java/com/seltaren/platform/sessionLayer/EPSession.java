package com.seltaren.platform.sessionLayer;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.foundation.colException.COLException;
import com.seltaren.platform.schedulingLayer.ITimerDriver;
import com.seltaren.foundation.scheduler.TimerTask;
import com.seltaren.foundation.timeUtils.TimedCounter;
import com.seltaren.foundation.utils.IntegerSet;
import com.seltaren.foundation.utils.ServerDef;
import com.seltaren.foundation.utils.TextUtil;
import com.seltaren.platform.device.IDeviceFactory;
import com.seltaren.platform.routingLayer.DeliveryProperties;
import com.seltaren.platform.routingLayer.ICarryState;
import com.seltaren.platform.routingLayer.IEngineFactory;
import com.seltaren.platform.routingLayer.IMCastEngine;
import com.seltaren.platform.routingLayer.IMCastPeer;
import com.seltaren.platform.routingLayer.IRawEpochListener;
import com.seltaren.platform.routingLayer.IUserPeer;
import com.seltaren.platform.routingLayer.PeerChannelAdaptor;
import com.seltaren.platform.transportLayer.ChannelUUId;
import com.seltaren.platform.transportLayer.ChuuMap;
import com.seltaren.platform.transportLayer.ConnectRequest;
import com.seltaren.platform.transportLayer.ConnectResponse;
import com.seltaren.platform.transportLayer.ISession;
import com.seltaren.platform.transportLayer.ITransportFactory;
import com.seltaren.platform.transportLayer.ITransportStack;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Implementation and control for the endpoint session layer.
 */
public class EPSession implements IEPSession, ISession, ITimerDriver {

    /**
     * Period of the reconnect timer built in the constructor. Each tick either reconnects to the
     * current server or moves on to the next one.
     */
    public static final int reconnectDelay = 500;   // How long to wait between each
                                                    // reconnect attempt.

    private static int _maxReconnect = 3;       // Number of consecutive reconnect
                                                // attempts allowed within a 90 second
                                                // period.

    // Reconnects to the same server are limited such that a maximum amount is allowed
    // in a given span of time. After that the next server in the list is joined.
    //
    private TimedCounter _reconnectLimit = new TimedCounter(_maxReconnect, 90000);

    /**
     * Null until setServers(). After shutdown() it is null again, and calls that index it then
     * throw.
     */
    private ServerInfo _servers[] = null;   // List of servers.
    /**
     * Always an index into _servers. It wraps to 0 in driveTimeout() and is relocated by server id
     * in handleServerDesc().
     */
    private int _currentServer = 0;         // Index into server list for current server.
    private ConnectRequest _request = null; // Session join request.
    private int _connectTimeout = 0;        // Connect timeout
    private int _connectMethod = -1;        // Current connect method
    private ISessionListener _listener = null;  // Listener for session state change.
    /**
     * Set by the first handleDisconnect() and cleared only by a successful connect, so the
     * listener hears one disconnect per outage.
     */
    private boolean _disconnectHandled = false;    // Has disconnect handled been called for the session?

    private IMCastEngine _engine = null;    // Engine instance for this session.
    private IUserPeer _userPeer = null;     // User peer instance.

    /**
     * Filled only by _createChannel(). Failover enumerates these keys to re-wire channels on a new
     * network peer.
     */
    private ChuuMap _userChannels = new ChuuMap();   // Channels (ChannelUUId to
                                                     // DeliveryProperties) that the user
                                                     // has enabled. The keys of this
                                                     // map are enumerated as part
                                                     // of the failover process.

    private IntegerSet _anchorTrackedChannels = new IntegerSet();
    // Numbers of the channels wired as anchorless. These are skipped when
    // channels are re-attached after a failover.

    private Vector _stateManagers = new Vector();
    // State managers notified upon session init.

    private P2PChannelController _p2pcc = null;

    private final IDeviceFactory _deviceFactory; // Factory for creating device instances.
    private final ITransportFactory _transportFactory; // Factory for creating transport instances.
    private final IEngineFactory _engineFactory;
    private final Object _sessionLock;
    private TimerTask _reconnectTimer = null;

    /**
     * Creates a new Endpoint session object
     *
     * @param transportFactory factory which creates the device and transport objects.
     * @param engineFactory provides an engine appropriate for the session.
     * @param sessionLock internal lock for this session.
     */
    public EPSession(ITransportFactory transportFactory,
                     IEngineFactory engineFactory,
                     Object sessionLock) {

        // The same device factory is shared by every server's transport stack; _join() points it
        // at the current server's URLs.
        _deviceFactory = transportFactory.createDeviceFactory();
        _transportFactory = transportFactory;
        _engineFactory = engineFactory;
        _sessionLock = sessionLock;
        _engine = engineFactory.createEngine();
        // Created idle. handleDisconnect() starts it; a successful connect and shutdown() cancel
        // it.
        _reconnectTimer = new TimerTask(this, reconnectDelay, true);
        // Install default state managers.
        //
        _stateManagers.addElement(new HeartbeatMgr(this, _sessionLock));
        // Non-null from here until shutdown(). Channel and connect paths call it without a null
        // check.
        _p2pcc = new P2PChannelController(this, 2000000000);
    }

    /**
     * Sets the maximum number of reconnect attempts allowed for a single
     * session.  If you set this to less than two, then reconnect is disabled.
     *
     * @param max The max number of reconnect attempts.
     */
    public static void setMaxReconnect(int max) {
        // Only values below 2 are logged as an error; the value is stored as given either way.
        Log.warn("Setting maximum reconnect to " + max);
        if (max < 2) {
            Log.error("Reconnect disabled!");
        }
        // Static and read when the session's TimedCounter is built. Only sessions constructed
        // after this call use the new limit.
        _maxReconnect = max;
    }

    /**
     * Install an additional state manager.
     *
     * @param mgr An instance of BaseStateMgr.
     */
    public void installStateManager(BaseStateMgr mgr) {
        // A manager installed after setListener() still receives the current listener here.
        _stateManagers.addElement(mgr);
        mgr.setListener(_listener);
        mgr.setSession(this);
    }

    /**
     * Publishes the server address(es) to which this session will connect.
     * This information can later be updated dynamically through
     * <code>handleServerDesc()</code>.
     *
     * <p>When this method is invoked the session is initialized with a list of
     * candidate servers to contact, as organized by <code>ServerDef.organize()</code>.</p>
     *
     * @param svrs Array of ServerDef.
     */
    public void setServers(ServerDef svrs[]) {
        // Only one call is allowed; later changes to the list come through handleServerDesc().
        if (_servers != null) {
            throw new Error("Server list already set.");
        }
        // Index 0 of the organized list is the first server joined, since _currentServer starts at
        // 0.
        ServerDef sorted[] = ServerDef.organize(svrs);

        _servers = new ServerInfo[sorted.length];
        for (int i = 0; i < sorted.length; i++) {
            _servers[i] = new ServerInfo();
            _servers[i].server = sorted[i];
        }
    }

    /**
     * Provides the user's participant ID.
     *
     * @return the user's participant ID of zero if the user has never previously
     * joined the meeting via <code>join()</code>; a non-zero ID otherwise.
     */
    public int getParticipantId() {
        // Zero until an initial-join response copies the assigned participant ID into _request.
        return (_request == null) ? 0 : _request.partId;
    }

    /**
     * Provides the user peer object for this session.
     *
     * @return The user peer object.
     */
    public IUserPeer getUserPeer() {
        return _userPeer;
    }

    /**
     * Sets the session listener for this session instance.
     *
     * @param listener ISessionListener instance.
     */
    public void setListener(ISessionListener listener) {
        _listener = listener;
        for (int i = 0; i < _stateManagers.size(); i++) {
            ((BaseStateMgr)_stateManagers.elementAt(i)).setListener(listener);
        }
        _p2pcc.setListener(listener);
    }

    /**
     * Joins the user to the meeting.  This method catalyzes the creation
     * and deployment of the implementations of ITransportStack that are
     * associated with this session.
     *
     * @param request Request parameters containing information about the user.
     * @param connectTimeout Timeout value for establishing a connection / joining.
     */
    public void join(ConnectRequest request, int connectTimeout) {
        // We must have already provided the server list
        //
        if (_servers == null) {
            // setServers() must come first, because _join() indexes the server list.
            throw new COLException(this, "server undefined");
        }
        _request = request;
        _connectTimeout = connectTimeout;
        // Provide notification to the state managers
        //
        for (int i = 0; i < _stateManagers.size(); i++) {
            ((BaseStateMgr)_stateManagers.elementAt(i)).preWire(_request);
        }
        _join();
    }

    /**
     * Sets the connect method to be used for creating
     * connections by this instance. The change will be effected by reconnect.
     *
     * @param method connect method to be used by this instance.
     */
    public void setConnectionMethod(int method) {
        // If we are mid session, then disconnect.
        //
        ServerInfo server = (_servers == null) ? null : _servers[_currentServer];
        // A disconnect happens only if the current server already has a transport stack and the
        // method really changes. Before join, or with the same method, the method is just
        // recorded.
        boolean disconnectForChange = (server != null) && (server.transportStack != null)
                                          && (method != _connectMethod);

        _connectMethod = method;
        // The device factory is updated before the disconnect, so the reconnect the timer drives
        // uses the new method.
        _deviceFactory.setMethod(method);
        if (disconnectForChange) {
            // This starts the reconnect timer, which re-inits the same transport stack.
            handleDisconnect(1);
        }
    }

    /**
     * Shuts down the session instance and frees up any resources that
     * are used by this session.
     */
    public void shutdown() {
        // Cancelled first so the reconnect callback does not run while the fields below are being
        // nulled.
        _reconnectTimer.cancel();
        // shut down P2P first
        _p2pcc.shutdown();
        _p2pcc = null;

        Enumeration managers = _stateManagers.elements();
        while (managers.hasMoreElements()) {
            ((BaseStateMgr)managers.nextElement()).shutdown();
        }
        _stateManagers = null;
        // Every server's stack is closed, not just the current one, because channels may be wired
        // on all of them.
        for (int ii = 0; ii < _servers.length; ++ii) {
            if (_servers[ii].transportStack != null) {
                _servers[ii].transportStack.close();
            }
        }
        _servers = null;
    }

    /**
     * Allows anchorless channels to wire up themselves.  This is done
     * by attaching the PeerChannelAdaptor to the carry state that is
     * already available. This method assumes that the anchorless
     * PeerChannelAdaptor has already been created. If it hasn't then this method
     * will do nothing and return <b>false</b>.
     *
     * @param uuid UUID of an anchorless channel.
     * @return True if was the PeerChannelAdaptor was wired up, false otherwise.
     */
    public boolean wireAnchorlessPCA(ChannelUUId uuid) {
        // Looks only at the current server. anchorlessPCA is filled by _wireChannel() for
        // anchorless UUIDs.
        ServerInfo server = _servers[_currentServer];

        // Check that there is a PCA to wire up
        //
        PeerChannelAdaptor adaptor =
            (PeerChannelAdaptor)server.anchorlessPCA.get(uuid.number);
        // An adaptor exists only if the channel was wired while this server had a network peer, so
        // networkPeer below is non-null.
        if (adaptor == null) {
            return false;
        }

        // Check that there is an appropriate carry state.
        //
        boolean success = false;
        ICarryState carryState = server.networkPeer.getCarryState(uuid);
        // Without a carry state the adaptor stays unattached and false is returned.
        if (carryState != null) {
            adaptor.setCarry(carryState);
            success = true;
        }
        return success;
    }

    /**
     * Enables a channel for send and recieve epochs, with pulls allowed.
     *
     * @param uuid UUID of the channel to enable.
     * @param props Delivery properties of the channel.
     * @param listener Listener for raw epoch callbacks.
     */
    public void enableChannel(ChannelUUId uuid,
                              DeliveryProperties props,
                              IRawEpochListener listener) {

        _createChannel(uuid, props, listener, true);
    }

    /**
     * Intended for use by user channel subscribers in notifying the stack
     * to enable P2P Flow for this channel.
     *
     * @param uuid    of (allocatable) channel.
     * @param props Delivery properties of the channel.
     * @param listener Listener for raw epoch callbacks.
     * @param normal devices for normal receipt.
     * @param throttled devices to notify for throttled receipt
     */
    public void createUserChannel(ChannelUUId uuid,
                                  DeliveryProperties props,
                                  IRawEpochListener listener,
                                  IntegerSet normal,
                                  IntegerSet throttled) {

        // Flow is enabled only for a newly created channel that has at least one device set. A
        // duplicate UUID or two null sets skip it.
        if (_createChannel(uuid, props, listener, false)
            && (normal != null || throttled != null)) {
            _p2pcc.enableFlow(uuid, props, true, normal, throttled);
        }
    }

    /**
     * Intended for use by system channel subscribers in notifying the stack
     * to enable P2P Flow for this channel.
     *
     * @param uuid    of (static) channel.
     * @param props Delivery properties of the channel.
     * @param listener Listener for raw epoch callbacks.
     */
    public void subscribeSystemChannel(ChannelUUId uuid,
                                       DeliveryProperties props,
                                       IRawEpochListener listener) {

        _createChannel(uuid, props, listener, false);
        // Unlike createUserChannel(), flow is enabled even when the channel already existed.
        _p2pcc.enableFlow(uuid, props, false, null, null); // system channels are always All
    }

    private boolean _createChannel(ChannelUUId uuid,
                                   DeliveryProperties props,
                                   IRawEpochListener listener,
                                   boolean allowPull) {

        // A repeat UUID is ignored and returns false. The props and listener of the later call are
        // discarded.
        boolean isUserChannel = false;
        if (!_userChannels.exists(uuid)) {
            // Recorded before wiring so a later failover re-attaches it even if no server has a
            // network peer yet.
            _userChannels.put(uuid, props);
            _userPeer.createChannel(uuid, props);
            if (listener != null) {
                _userPeer.setListener(uuid, listener);
            }
            // If the channel is anchor less, then see if we can wire up
            // a PeerChannelAdaptor......
            if (!wireAnchorlessPCA(uuid)) {
                // Otherwise, add the channel to all the ITransportStacks
                for (int ii = 0; ii < _servers.length; ++ii) {
                    // Servers without a network peer are skipped inside _wireChannel(). They pick
                    // the channel up at failover from _userChannels.
                    _wireChannel(_servers[ii], uuid, allowPull);
                }
            }
            isUserChannel = true;
        }
        return isUserChannel;
    }

    /**
     * Registers a PeerChannelAdaptor for the channel on one server's transport stack, bound to
     * that server's carry state.
     */
    private void _wireChannel(ServerInfo server, ChannelUUId uuid, boolean allowPull) {
        // Don't do anything if there is no network peer yet.
        if (server.networkPeer != null) {
            ICarryState carryState = server.networkPeer.getCarryState(uuid);
            // Assumes the network peer returns a carry state for any UUID; the result is used
            // without a null check.
            carryState.allowPull(allowPull);

            ITransportStack transportStack = server.transportStack;
            PeerChannelAdaptor pca = new PeerChannelAdaptor(uuid,
                                                transportStack, carryState);
            transportStack.registerChannel(pca);

            if (uuid.isAnchorless()) {
                int number = uuid.number;
                // Recorded so that failover in _handleConnect() skips this channel number when
                // re-attaching.
                _anchorTrackedChannels.add(number);
                server.anchorlessPCA.put(number, pca);
                // The filter captures the listener current at wiring time; a later setListener()
                // does not reach it.
                pca.setFilter(new AnchorTrackingAdaptor(_listener));
            }
        }
    }


    /**
     * Signals if a channel should download via pulls.
     *
     * @param uuid UUID of the channel.
     * @param allow True I pulls are allowed
     *              false otherwise.
     */
    public void allowPull(ChannelUUId uuid, boolean allow){
        // Only the current server's carry state changes. Other servers keep their previous pull
        // setting.
        _servers[_currentServer].networkPeer.getCarryState(uuid).allowPull(allow);
    }

     /**
     * @param uuid of (allocatable) channel.
     * @param props Delivery properties of the channel.
     */
    public void enableFlow(ChannelUUId uuid, DeliveryProperties props) {
        Log.debug("EPSession: enable flow for channel " + uuid);
        // Passes user-channel mode with no device sets.
        _p2pcc.enableFlow(uuid, props, true, null, null); // assuming All
    }

    /**
     * Instructs this session instance to consume the given server description,
     * updating the server list.
     * @param elt Information on the new servers to connect to.
     */
    public void handleServerDesc(MCSElement elt) {
        // Captured before the merge so the same server can be found again at its index in the new
        // list.
        int oldSid = _servers[_currentServer].server.id;

        // Any changes to the server[](s) (e.g. add, delete, update, or preference)?
        ServerInfo servers[] = ServerDefConverter.merge(_servers, _currentServer, elt);
        // A reference comparison: the merge returns the existing array when nothing changed.
        if (servers != _servers) {
            _servers = servers;
            for (int ii = 0; ii < _servers.length; ++ii) {
                int sid = _servers[ii].server.id;
                Log.info("EPSession: server[" + ii + "], id=" + sid);
                if (sid == oldSid) {
                    _currentServer = ii; // id part of new serverlist?
                }
            }
            Log.info("EPSession: server list updated, current = " + _currentServer);
        }
    }

    /**
     * Handles a successful initial or subsequent connection.
     *
     * @param reqConnect Original connect request.
     * @param resConnect Response back from the connect request.
     */
    public void handleConnect(ConnectRequest reqConnect,
                              ConnectResponse resConnect) {
        // Reset on every connect response, failed ones included, so a server that answers gets a
        // fresh reconnect budget.
        _reconnectLimit.reset();
        if (_handleConnect(reqConnect, resConnect)) {
            // Cleared only on success, so the next disconnect reaches the listener again.
            _disconnectHandled = false;
            _reconnectTimer.cancel();
            if (_listener != null) {
                _listener.handleJoinSuccess(resConnect.serverTime);
            }
        } else if (_listener != null) {
            _listener.handleJoinFailure(resConnect.resultCode);
        }
    }

    private boolean _handleConnect(ConnectRequest reqConnect, ConnectResponse resConnect) {
        boolean success = false;
        Log.info("Session join: server="+resConnect.serverId+" result="+
                 resConnect.resultCode+" participantID="+resConnect.partId+
                 " channel="+resConnect.chuu);

        // 2000 is the only result code accepted. Any other code makes this method return false.
        if (resConnect.resultCode == ConnectResponse.eNoError) {
            if (reqConnect.type != resConnect.type) {
                Log.error("handleConnect: request type "+reqConnect.type+
                          " response type "+resConnect.type);
            } else if (reqConnect.serverId != resConnect.serverId) {
                Log.error("handleConnect: verification of server id failed");
            } else if (reqConnect.partId != 0 &&
                       resConnect.partId != 0 &&
                       reqConnect.partId != resConnect.partId) {
                Log.error("handleConnect: verification of participant id failed");
            } else if (reqConnect.partId == 0 &&
                       resConnect.partId == 0) {
                Log.error("handleConnect: missing participant id");
            } else { // all verified
                ServerInfo server = _servers[_currentServer];
                // The channel from the first successful connect to this server is kept for every
                // later connect.
                if (server.channel == null) {
                    server.channel = resConnect.chuu;
                }
                ITransportStack transportStack = server.transportStack;
                switch (reqConnect.type) {
                // Creates the user peer once, then falls through so the initial join also builds a
                // network peer.
                case ConnectRequest.eJoin: // initial join
                    // The user peer id equals the participant ID of this user.
                    _request.partId = resConnect.partId;
                    _request.joinSignature = resConnect.joinSignature;

                    IMCastPeer peer =
                        _engineFactory.createPeer(
                                            _engine.createPeerId(),
                                            resConnect.partId,
                                            false);
                    _engine.addPeer(peer);
                    _userPeer = _engineFactory.createUserPeer(peer, _engine);
                    // Fall through below and continue setting up the network peer
                    // on the underlying transport.

                // fall...
                default:
                    // Create a new network peer on the transport stack.
                    //
                    server.networkPeer =
                        _engineFactory.createPeer(
                                            _engine.createPeerId(), server.server.id, true);
                    _engine.addPeer(server.networkPeer);
                    // Once stored, this cookie makes _join() choose reconnect (type 3) for this
                    // server next time.
                    server.peerCookie = resConnect.cookie;
                    transportStack.setConnectionId(reqConnect.getConnectionId(resConnect));

                    if (reqConnect.type == ConnectRequest.eAttach) { // failover
                        // Attach all the necessary channels.
                        Enumeration chuuEnum = _userChannels.keys();
                        while (chuuEnum.hasMoreElements()) {
                            ChannelUUId uuid = (ChannelUUId)chuuEnum.nextElement();

                            // should not attach system channel at this point
                            if (uuid.anchor > 0 && uuid.anchor < 100000) {
                                Log.debug("Skip system channel " + uuid);
                                continue;
                            }

                            // should not attach anchor-tracked channels at this point
                            else if (uuid.anchor > 0 &&
                                     _anchorTrackedChannels.contains(uuid.number)) {
                                Log.debug("Skip anchor-tracked channel " + uuid);
                                continue;
                            }

                            Log.debug("Attaching channel " + uuid);
                            // Re-wired with pulls allowed, whatever allowPull value the channel
                            // was first created with.
                            _wireChannel(server, uuid, true);
                        }
                    }

                    // Notify the state managers about the connect.
                    //
                    for (int ii = 0; ii < _stateManagers.size(); ++ii) {
                        ((BaseStateMgr)_stateManagers.elementAt(ii)).init(
                                                         reqConnect.protoVersion,
                                                         resConnect.serverId,
                                                         resConnect.partId);
                    }
                    _p2pcc.connect(reqConnect.protoVersion, server.channel, reqConnect.partId);
                    success = true;
                    break;

                // A reconnect reuses the existing network peer, so the stored and returned cookies
                // must both be present and equal.
                case ConnectRequest.eReconnect: // reconnect
                    // Verify the neighbor cookie on the existing network peer. Since
                    // this is a reconnect, there is already a network peer installed
                    // for the server to which we're connecting.
                    //
                    if ((server.peerCookie == null) || (resConnect.cookie == null)) {
                        Log.error("handleConnect: missing neighbor cookie "+
                                  server.peerCookie+" vs "+resConnect.cookie);
                    } else if (!TextUtil.compare(server.peerCookie,
                                                 resConnect.cookie)) {
                        Log.error("handleConnect: verification of neighbor cookie failed");

                    } else { // success
                        // Notify the state managers about the connect.
                        //
                        for (int ii = 0; ii < _stateManagers.size(); ++ii) {
                            ((BaseStateMgr)_stateManagers.elementAt(ii)).setServer(
                                                             server.server.id);
                        }
                     _p2pcc.connect(reqConnect.protoVersion, server.channel, reqConnect.partId);
                        success = true;
                    }
                    break;
                }
            }
        }
        return success;
    }

    /**
     * Handles a session disconnect.
     *
     * @param reason Reason for the disconnect.
     */
    public void handleDisconnect(int reason) {
        // Started on every call, so repeated disconnects keep the timer running. Only the first
        // call notifies the listener.
        _reconnectTimer.start();

        if (!_disconnectHandled) {
            _disconnectHandled = true;
            _p2pcc.enable(false);
            Log.info("EPSession disconnecting: "+reason);
            if (_listener != null) {
                _listener.handleDisconnect(reason);
            }
        }
    }

    /**
     * Reconnect timer callback: reconnects to the current server while the
     * reconnect limit allows it, otherwise joins the next server in the list.
     */
    public void driveTimeout() {
        // Runs on the timer thread, so it takes the same lock the session's callers are expected
        // to hold.
        synchronized (_sessionLock) {
            ITransportStack transportStack = _servers[_currentServer].transportStack;
            // The old wiring is torn down before either a reconnect or a move to another server.
            transportStack.unwire();
            // While the counter allows it, the same server is retried. Once the limit within 90
            // seconds is reached, the next server is tried.
            if (_reconnectLimit.increment()) {
                _logConnect("reconnect");
                _request.type = ConnectRequest.eReconnect;
                _initTransportStack(transportStack);
            } else { // Move on to another server in the list
                // The index wraps around. With three servers, index 2 goes back to 0.
                _currentServer++;
                if (_currentServer == _servers.length) {
                    _currentServer = 0;
                }
                // _join() picks the request type for the new server from the participant ID and
                // that server's cookie.
                _join();
            }
        }
    }

    /**
     * Notifies the active device (by forwarding a communication-break signal) ---
     * for <b>testing purposes</b> only.
     */
    public void killConnection() {
        _servers[_currentServer].transportStack.handleOutBound(4);
    }

    // PRIVATE INTERFACE SECTION ---------------------------------------------

    // Attempts to establish a session join.
    //
    private void _initTransportStack(ITransportStack transportStack) {
        try {
            if (transportStack.wire()) {
                transportStack.init(_request, _connectTimeout);
            } else {
                // A failed wire counts as a disconnect and keeps the reconnect timer going.
                handleDisconnect(4);
            }
        } catch (Exception ex) {
            // Any exception from wiring or init is rethrown as a COLException for the caller.
            throw new COLException(this, "Unable to join session.", ex);
        }
    }

    private void _join() {
        ServerInfo server = _servers[_currentServer];
        // Recorded so _handleConnect() can check that the response came from this server.
        _request.serverId = server.server.id;
        _deviceFactory.setServer(server.server.urlList);
        // Each server gets one transport stack, created lazily and reused on later joins.
        if (server.transportStack == null) {
            server.transportStack = _transportFactory.createTransport(this);
            server.transportStack.setDeviceFactory(_deviceFactory);
        }
        // The type is 1 without a participant ID, 2 when joined before but this server gave no
        // cookie, and 3 when it did.
        if (_request.partId == 0) {
            _request.type = ConnectRequest.eJoin;
        } else if (server.peerCookie == null) {
            _request.type = ConnectRequest.eAttach;
        } else {
            _request.type = ConnectRequest.eReconnect;
        }

        _logConnect(_request.getTypeDesc());
        _initTransportStack(server.transportStack);
    }

    private void _logConnect(String type) {
        Log.info("EPSession "+type+" server["+_currentServer+"] id="+
                 _servers[_currentServer].server.id);
    }
}
