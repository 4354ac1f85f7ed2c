/*
 * Keeps the client-side model of one meeting session in step with the signaling server and turns
 * its events into WebRTC connections and media callbacks. The constructor builds a Firebase
 * signaling model, a session component and the local peer, and each reports back through an inner
 * listener class. The usual chain is: startSignaling authenticates; onAuthenticated posts the
 * local peer and starts session signaling; active-peer events create remote peers; remote stream
 * starts create subscriptions; accepted subscriptions create inbound connections. All listeners
 * share five maps, keyed by peer id, stream id or connection id, and dispose tears down everything
 * they hold.
 */
package com.pelvaro.gotomeeting.free.datamodel;

import android.util.Log;

import com.pelvaro.gotomeeting.free.datamodel.connection.DataModelInboundConnection;
import com.pelvaro.gotomeeting.free.datamodel.connection.DataModelOutboundConnection;
import com.pelvaro.gotomeeting.free.datamodel.connection.IDataModelInboundConnection;
import com.pelvaro.gotomeeting.free.datamodel.connection.IDataModelOutboundConnection;
import com.pelvaro.gotomeeting.free.datamodel.peer.DataModelLocalPeer;
import com.pelvaro.gotomeeting.free.datamodel.peer.DataModelRemotePeer;
import com.pelvaro.gotomeeting.free.datamodel.peer.IDataModelLocalPeer;
import com.pelvaro.gotomeeting.free.datamodel.peer.IDataModelRemotePeer;
import com.pelvaro.gotomeeting.free.datamodel.session.DataModelSession;
import com.pelvaro.gotomeeting.free.datamodel.session.IDataModelSession;
import com.pelvaro.gotomeeting.free.datamodel.stream.IDataModelLocalStream;
import com.pelvaro.gotomeeting.free.datamodel.stream.IDataModelRemoteStream;
import com.pelvaro.gotomeeting.free.datamodel.stream.IDataModelStream;
import com.pelvaro.gotomeeting.free.datamodel.subscription.DataModelLocalStreamSubscriptions;
import com.pelvaro.gotomeeting.free.datamodel.subscription.DataModelRemoteStreamSubscriptions;
import com.pelvaro.gotomeeting.free.datamodel.subscription.IDataModelLocalStreamSubscriptions;
import com.pelvaro.gotomeeting.free.datamodel.subscription.IDataModelRemoteStreamSubscriptions;
import com.pelvaro.gotomeeting.free.signaling.ISignalingComponent;
import com.pelvaro.gotomeeting.free.signaling.ISignalingDataModel;
import com.pelvaro.gotomeeting.free.signaling.firebase.FirebaseDataModel;
import com.pelvaro.gotomeeting.free.webrtc.RTCController;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.VideoTrack;

/**
 * Construction only wires components together and sends nothing to the server; startSignaling must
 * be called to begin, and dispose to end.
 */
public class DataModel implements IModelComponent {

    private static final String TAG = "DataModel";

    private String              _sessionId;
    private String              _localPeerId;
    private RTCController       _rtcController;
    /**
     * Stays null until the first onConnectedToSession, so the signaling listener can tell a first
     * connect from a reconnect; after that it is true or false.
     */
    private Boolean             _isConnected;

    /**
     * Remote peers keyed by peer id; the local peer's own id is never stored here because
     * onActivePeerAdded skips it.
     */
    private Map<String, IDataModelRemotePeer>                   _remotePeers;
    /**
     * One inbound connection per remote stream, keyed by stream id; both addInboundConnection and
     * onLocalSubscriptionAccepted refuse a second one for the same id.
     */
    private Map<String, IDataModelInboundConnection>            _inboundConnections;
    /**
     * Keyed by a random UUID connection id rather than stream id, so several remote subscribers to
     * one local stream each get their own outbound connection.
     */
    private Map<String, IDataModelOutboundConnection>           _outboundConnections;
    /**
     * One subscription tracker per local stream, keyed by the local stream id.
     */
    private Map<String, IDataModelLocalStreamSubscriptions>     _localSubscriptionsMap;
    /**
     * A key here means this client has subscribed, or is subscribing, to that remote stream;
     * subscribeToStream uses it to avoid a second subscription.
     */
    private Map<String, IDataModelRemoteStreamSubscriptions>    _remoteSubscriptionsMap;

    private IDataModel.AuthenticationListener   _authenticationListener;
    private IDataModel.MediaListener            _mediaListener;
    private IDataModel.ConnectionListener       _connectionListener;
    private ISignalingDataModel            _signalingDataModel;
    private IDataModelSession                   _dataModelSession;
    private IDataModelLocalPeer                 _localPeer;

    public DataModel(String sessionId, String sessionUrl, String token, String localPeerId, Boolean audioState, Boolean videoState,
                     IDataModel.AuthenticationListener authenticationListener, IDataModel.MediaListener mediaListener,
                     IDataModel.ConnectionListener connectionListener) {

        super();

        _sessionId = sessionId;
        _localPeerId = localPeerId;

        _authenticationListener = authenticationListener;
        _mediaListener = mediaListener;
        _connectionListener = connectionListener;

        // The initial audio and video states go both to the RTCController and, below, to the
        // signaled local stream, so the two start out the same.
        _rtcController = new RTCController(audioState, videoState);

        _remotePeers = new HashMap<>();
        _inboundConnections = new HashMap<>();
        _outboundConnections = new HashMap<>();

        _localSubscriptionsMap = new HashMap<>();
        _remoteSubscriptionsMap = new HashMap<>();

        // Instantiate firebase dataModel
        _signalingDataModel = new FirebaseDataModel(sessionUrl, token, new DataModelSignalingListener());

        // Instantiate other components
        _dataModelSession = new DataModelSession(this, sessionId, new DataModelSessionListener());
        // Created last, after the session, so its onLocalPeerPosted callback can use
        // _dataModelSession.
        _localPeer = new DataModelLocalPeer(this, sessionId, localPeerId, new LocalPeerListener());
        IDataModelLocalStream localStream = _localPeer.getLocalStream();
        // A null state leaves the local stream's own default in place instead of overwriting it.
        if(audioState != null) {
            localStream.setAudioState(audioState);
        }

        if(videoState != null) {
            localStream.setVideoState(videoState);
        }


    }

    @Override
    public void startSignaling() {
        // The signaling connection is started before authenticating; the outcome arrives later on
        // DataModelSignalingListener.onAuthenticated or onAuthenticationFailed.
        _signalingDataModel.startSignaling();
        _signalingDataModel.authenticate();
    }

    @Override
    public ISignalingComponent getSignalingComponent() {
        return _signalingDataModel;
    }

    @Override
    public void dispose() {
        // Components are disposed before signaling is stopped, and connections before the
        // RTCController they were created with, which is disposed last.
        _dataModelSession.dispose();

        if (_localPeer != null) {
            _localPeer.dispose();
            // After this, getLocalStream returns null, so the local-stream setters only log an
            // error.
            _localPeer = null;
        }

        for (IDataModelLocalStreamSubscriptions localStreamSubscription : _localSubscriptionsMap.values()) {
            localStreamSubscription.dispose();
        }

        for (IDataModelRemoteStreamSubscriptions remoteStreamSubscription : _remoteSubscriptionsMap.values()) {
            remoteStreamSubscription.dispose();
        }

        for (IDataModelRemotePeer remotePeer : _remotePeers.values()) {
            remotePeer.dispose();
        }

        for (IDataModelOutboundConnection outboundConnection : _outboundConnections.values()) {
            outboundConnection.dispose();
        }

        for (IDataModelInboundConnection inboundConnection : _inboundConnections.values()) {
            inboundConnection.dispose();
        }

        _signalingDataModel.stopSignaling();

        _rtcController.dispose();
    }

    public String getSessionId() {
        return _sessionId;
    }
    public String getLocalPeerId() {
        return _localPeerId;
    }
    /**
     * Returns null and logs with a fresh NullPointerException, for its stack trace, when the local
     * peer is gone, which is the case after dispose.
     */
    private IDataModelLocalStream getLocalStream() {
        IDataModelLocalStream localDataModelStream = null;

        if (_localPeer != null) {
            localDataModelStream = _localPeer.getLocalStream();
        }
        else {
            Log.e(TAG, "Tried to get local stream but local peer was null!", new NullPointerException());
        }

        return localDataModelStream;
    }

    public String getLocalStreamId() {
        IDataModelLocalStream localStream = getLocalStream();
        // Null when there is no local peer.
        return (localStream != null) ? localStream.getStreamId() : null;
    }

    public MediaStream getLocalMediaStream() {
        return _rtcController.getLocalMediaStream();
    }

    public Boolean getLocalStreamVideoState() {
        return _rtcController.getLocalStreamVideoState();
    }

    public Boolean getLocalStreamAudioState() {
        return _rtcController.getLocalStreamAudioState();
    }

    /**
     * The RTCController is changed first and the state it returns, not the requested one, is
     * mirrored to the signaled local stream. For example, a request for false that the controller
     * returns as false becomes localStream.setAudioState(false); a null result or missing local
     * stream leaves the signaled state as it was and logs.
     */
    public void setLocalStreamAudioState(Boolean enabled) {
        Boolean resultState = _rtcController.setLocalStreamAudioState(enabled);
        IDataModelLocalStream localStream = getLocalStream();

        if (resultState != null && localStream != null) {
            localStream.setAudioState(resultState);
        }
        else {
            Log.e(TAG, "Error updating local stream audio state. local stream or result from RTCController was null.");
        }
    }

    /**
     * Same order as setLocalStreamAudioState: the controller's returned video state is what gets
     * signaled, and a null result or missing local stream only logs.
     */
    public void setLocalStreamVideoState(Boolean enabled) {
        Boolean resultState = _rtcController.setLocalStreamVideoState(enabled);
        IDataModelLocalStream localStream = getLocalStream();

        if (resultState != null && localStream != null) {
            localStream.setVideoState(resultState);
        }
        else {
            Log.e(TAG, "Error updating local stream video state. local stream or result from RTCController was null.");
        }
    }

    /**
     * Null before the first connection event, then true or false as set by
     * DataModelSignalingListener.
     */
    public Boolean isConnected() {
        return _isConnected;
    }

    public boolean isDocumentSharing() {
        return _dataModelSession.isDocumentSharing();
    }

    // Sessions

    private class DataModelSessionListener implements IDataModelSession.Listener {

        /**
         * Gets both the previous and the current sharer, so switching from one screen share to
         * another is a single unsubscribe followed by a subscribe.
         */
        @Override
        public void onScreenSharingAdded(String previousScreenSharingPeer,
                                         String previousScreenSharingStream,
                                         String currentScreenSharingPeer,
                                         String currentScreenSharingStream) {

            // Unsubscribe from any existing screen sharing stream
            unsubscribeFromRemoteStream(previousScreenSharingPeer, previousScreenSharingStream);

            // Subscribe to new screen sharing stream, if this peer has started sharing (we've already received that signal) and actually has streams
            IDataModelRemoteStream screenSharingStream = getRemoteStream(currentScreenSharingPeer, currentScreenSharingStream);
            // Null covers an unknown peer, a stream the peer has not announced yet, or null ids;
            // if the stream is announced later, onRemoteStreamStarted subscribes to it through
            // shouldSubscribeToRemoteStream, which checks the session's current content stream id.
            if (screenSharingStream != null && screenSharingStream.getType() == IDataModelStream.Type.SCREEN_SHARING) {
                subscribeToStream(currentScreenSharingPeer, currentScreenSharingStream, screenSharingStream.getType());
            }
        }

        @Override
        public void onScreenSharingRemoved(String previousScreenSharingPeer, String previousScreenSharingStream) {
            // Whoever was sharing their screen has stopped - so we can unsubscribe from their stream
            unsubscribeFromRemoteStream(previousScreenSharingPeer, previousScreenSharingStream);
        }

        @Override
        public void onDocumentSharingAdded() {
            _mediaListener.addRemoteDocumentSharing();
        }

        @Override
        public void onDocumentSharingRemoved() {
            _mediaListener.removeRemoteDocumentSharing();
        }

        /**
         * Fired by the session component for each active peer, the local one included.
         */
        @Override
        public void onActivePeerAdded(String peerId) {

            Log.d(TAG, "Active peer added with peerId: " + peerId);

            if (peerId.equals(_localPeerId) == false) {

                // The peer is put in the map before it starts signaling, so that any callbacks it
                // makes for its streams can already find it in _remotePeers.
                IDataModelRemotePeer remotePeer = new DataModelRemotePeer(DataModel.this, _sessionId, peerId, new RemotePeerListener());
                _remotePeers.put(peerId, remotePeer);

                remotePeer.startSignaling();
            }

        }

        @Override
        public void onActivePeerRemoved(String peerId) {

            if (peerId.equals(_localPeerId) == false) {

                IDataModelRemotePeer remotePeer = _remotePeers.get(peerId);
                if (remotePeer != null) {

                    // Each of the peer's streams has its subscription and inbound connection
                    // dropped before the peer itself is disposed. Streams without a connection
                    // only produce an error log.
                    Collection<IDataModelRemoteStream> streams = remotePeer.getStreams();
                    for (IDataModelRemoteStream stream : streams) {
                        // remove, not get, so the stream id is freed for a later
                        // subscribeToStream.
                        IDataModelRemoteStreamSubscriptions remoteStreamSubscriptions = _remoteSubscriptionsMap.remove(stream.getStreamId());
                        if (remoteStreamSubscriptions != null) {
                            remoteStreamSubscriptions.dispose();
                        }
                        removeInboundConnection(stream.getStreamId());
                    }

                    // The peer is disposed only after its streams' subscriptions and connections
                    // are gone, then dropped from the map.
                    remotePeer.dispose();
                    _remotePeers.remove(peerId);
                }
            }
        }
    }

    // Local Peer & Local Streams

    private class LocalPeerListener implements IDataModelLocalPeer.Listener {

        @Override
        public void onLocalPeerPosted() {
            // Once the local peer is on the server it is registered as an active peer and its
            // heartbeat is started.
            _dataModelSession.postActivePeerAndStartHeartbeat(_localPeerId);
        }

        @Override
        public void onLocalStreamAdded(String peerId, String streamId, IDataModelStream.Type type) {

            Log.d(TAG, "local stream added with peerId: " + peerId + " and streamId: " + streamId);

            IDataModelLocalStreamSubscriptions localStreamSubscriptions;
            // Each local stream gets its own subscription tracker, which reports remote peers
            // subscribing to it and withdrawing.
            localStreamSubscriptions = new DataModelLocalStreamSubscriptions(DataModel.this, _sessionId, peerId, streamId, new LocalStreamSubscriptionsListener());

            _localSubscriptionsMap.put(streamId, localStreamSubscriptions);
            localStreamSubscriptions.startSignaling();
        }

        @Override
        public void onLocalStreamRemoved(String peerId, String streamId) {
            // Local streams aren't being removed yet, so we don't need to remove anything
        }

    }

    // Local Subscriptions

    private class LocalStreamSubscriptionsListener implements IDataModelLocalStreamSubscriptions.Listener {

        /**
         * Each remote subscription gets a new random UUID as its connection id, so two viewers of
         * the same local stream give two separate entries in _outboundConnections.
         */
        @Override
        public void onRemoteSubscriptionAdded(String streamId, IDataModelLocalStreamSubscriptions.OutboundConnectionCreationListener connectionCreationListener) {

            Log.d(TAG, "onRemoteSubscriptionAdded");

            String connectionId = UUID.randomUUID().toString();
            DataModelOutboundConnection outboundConnection = new DataModelOutboundConnection(DataModel.this, _sessionId, connectionId, streamId, _localPeerId, connectionCreationListener, _rtcController);
            // Registered before startSignaling so that a void for this connection id can find and
            // dispose it.
            addOutboundConnection(connectionId, outboundConnection);

            outboundConnection.startSignaling();
        }

        @Override
        public void onRemoteSubscriptionVoided(String connectionId) {

            Log.d(TAG, "onRemoteSubscriptionVoided with connectionId: " + connectionId);

            // Looked up by connection id, the same UUID made in onRemoteSubscriptionAdded.
            removeOutboundConnection(connectionId);
        }
    }

    // Remote Stream Subscriptions

    private class RemoteStreamSubscriptionsListener implements IDataModelRemoteStreamSubscriptions.Listener {

        /**
         * The new inbound connection is keyed by stream id, not by the connection id it is given.
         */
        @Override
        public void onLocalSubscriptionAccepted(String streamPeerId, String streamId, String connectionId, IDataModelStream.Type type) {

            Log.d(TAG, "onLocalSubscriptionAccepted with connectionId: " + connectionId);

            // A stream that already has an inbound connection keeps it; no second one is made.
            if (_inboundConnections.containsKey(streamId)) {
                // Checking before construction means no connection object is built that
                // addInboundConnection would then refuse to store.
                Log.e(TAG, "Tried to add duplicate inbound connection");
                return;
            }

            DataModelInboundConnection inboundConnection = new DataModelInboundConnection(DataModel.this, _sessionId, connectionId, streamId, _localPeerId, streamPeerId, _rtcController, new InboundConnectionListener(), type);
            addInboundConnection(streamId, inboundConnection);

            // Started only after it is in the map, so removeInboundConnection can dispose it.
            inboundConnection.startSignaling();
        }

        @Override
        public void onLocalSubscriptionVoided(String streamId) {

            Log.d(TAG, "onLocalSubscriptionVoided with streamId: " + streamId);

            // Voided by stream id, matching the key the inbound connection was stored under.
            removeInboundConnection(streamId);
        }
    }

    // Remote Peers

    private class RemotePeerListener implements IDataModelRemotePeer.Listener {

        @Override
        public void onRemoteStreamAudioStateUpdated(String streamId, boolean audioStateEnabled) {        // Update audio state for this stream
            _mediaListener.updateRemoteStreamAudioState(streamId, audioStateEnabled);
        }

        @Override
        public void onRemoteStreamVideoStateUpdated(String streamId, boolean videoStateEnabled) {        // Update video state for this stream
            _mediaListener.updateRemoteStreamVideoState(streamId, videoStateEnabled);
        }

        @Override
        public void onRemoteStreamStarted(String peerId, String streamId, IDataModelStream.Type type) {                           // Try to subscribe to this stream

            Log.d(TAG, "remote stream started with peerId: " + peerId + " and streamId: " + streamId);

            // For example, a WEBCAM stream is subscribed to at once, while a SCREEN_SHARING stream
            // "s1" is skipped if the session's current content stream is "s2".
            if (shouldSubscribeToRemoteStream(streamId, type)) {
                subscribeToStream(peerId, streamId, type);
            }
        }

        @Override
        public void onRemoteStreamEnded(String streamId) {                                                  // Dispose the inbound connection for this stream

            Log.d(TAG, "remoteStreamEnded with streamId: " + streamId);

            // Only the inbound connection goes here; the stream's key in _remoteSubscriptionsMap
            // stays until unsubscribeFromRemoteStream or peer removal.
            removeInboundConnection(streamId);
        }

    }

    // Inbound Connections

    private class InboundConnectionListener implements IDataModelInboundConnection.Listener {

        @Override
        public void updateRemoteStreamConnectionState(String streamId, PeerConnection.IceConnectionState connectionState) {
            _mediaListener.updateRemoteStreamConnectionState(streamId, connectionState);
        }

        @Override
        public void addRemoteWebcamVideoTrack(String peerId, String streamId, VideoTrack videoTrack) {

            // Both default to true, so the track is still delivered as enabled if the peer or
            // stream cannot be found; for example, an unknown peerId logs an error and sends
            // (streamId, track, true, true).
            boolean audioStateEnabled = true;
            boolean videoStateEnabled = true;

            IDataModelRemotePeer remotePeer = _remotePeers.get(peerId);
            if (remotePeer != null) {

                IDataModelRemoteStream remoteStream = remotePeer.getStreamById(streamId);
                if (remoteStream != null) {
                    audioStateEnabled = remoteStream.getAudioStateEnabled();
                    videoStateEnabled = remoteStream.getVideoStateEnabled();
                }
                else {
                    Log.e(TAG, "addRemoteWebcamVideoTrack could not find remote stream!", new NullPointerException());
                }
            }
            else {
                Log.e(TAG, "addRemoteWebcamVideoTrack could not find remote peer!", new NullPointerException());
            }

            _mediaListener.addRemoteWebcamVideoTrack(streamId, videoTrack, audioStateEnabled, videoStateEnabled);
        }

        @Override
        public void removeRemoteWebcamVideoTrack(String streamId) {
            _mediaListener.removeRemoteWebcamVideoTrack(streamId);
        }

        @Override
        public void addRemoteScreensharingVideoTrack(String peerId, String streamId, VideoTrack videoTrack) {
            // Screen-share tracks carry no audio or video flags, so only the stream id and track
            // are passed on.
            _mediaListener.addRemoteScreensharingVideoTrack(streamId, videoTrack);
        }

        @Override
        public void removeRemoteScreensharingVideoTrack(String streamId) {
            _mediaListener.removeRemoteScreensharingVideoTrack(streamId);
        }
    }

    // Private

    private void addInboundConnection(String streamId, DataModelInboundConnection inboundConnection) {
        // The first connection stored for a stream id is kept; a later one for the same id is only
        // logged.
        if (_inboundConnections.containsKey(streamId) == false) {
            _inboundConnections.put(streamId, inboundConnection);
        }
        else {
            Log.e(TAG, "Tried to add duplicate inbound connection");
        }
    }

    private void addOutboundConnection(String connectionId, DataModelOutboundConnection outboundConnection) {
        // Connection ids come from a random UUID, so a clash here would mean the same id was added
        // twice.
        if (_outboundConnections.containsKey(connectionId) == false) {
            _outboundConnections.put(connectionId, outboundConnection);
        }
        else {
            Log.e(TAG, "Tried to add duplicate outbound connection");
        }
    }

    /**
     * Returns null when either id is null, the peer is unknown, or the peer has no stream with
     * that id.
     */
    private IDataModelRemoteStream getRemoteStream(String peerId, String streamId) {

        IDataModelRemoteStream dataModelStream = null;

        if (streamId != null && peerId != null) {
            IDataModelRemotePeer remotePeer = _remotePeers.get(peerId);
            if (remotePeer != null) {
                dataModelStream = remotePeer.getStreamById(streamId);
            }
        }

        return dataModelStream;
    }

    private void removeInboundConnection(String streamId) {
        IDataModelInboundConnection inboundConnection = _inboundConnections.get(streamId);
        // Disposed before removal from the map; a second call for the same stream id finds nothing
        // and only logs an error.
        if (inboundConnection != null) {
            inboundConnection.dispose();
            _inboundConnections.remove(streamId);
        }
        else {
            Log.e(TAG, "Tried to remove an inbound connection that did not exist!");
        }
    }

    private void removeOutboundConnection(String connectionId) {
        IDataModelOutboundConnection outboundConnection = _outboundConnections.get(connectionId);
        // Same rule as removeInboundConnection: dispose then remove, and a missing id only logs.
        if (outboundConnection != null) {
            outboundConnection.dispose();
            _outboundConnections.remove(connectionId);
        }
        else {
            Log.e(TAG, "Tried to remove an outbound connection that did not exist!");
        }
    }

    /**
     * The streamId.equals call only runs for SCREEN_SHARING, since || stops once the type is
     * WEBCAM.
     */
    private boolean shouldSubscribeToRemoteStream(String streamId, IDataModelStream.Type type) {
        // We should subscribe to streams if:
        // - it is a webcam stream
        // - it is a screensharing stream and we are viewing the stream's content
        return (type == IDataModelStream.Type.WEBCAM) || (type == IDataModelStream.Type.SCREEN_SHARING && streamId.equals(_dataModelSession.getCurrentContentStreamId()));
    }

    /**
     * Synchronized together with the containsKey check, so a stream gets at most one subscription.
     * The key is released by unsubscribeFromRemoteStream or when the stream's peer is removed.
     */
    private synchronized void subscribeToStream(String peerId, String streamId, IDataModelStream.Type streamType) {

        // Only subscribe if not currently subscribing
        if (_remoteSubscriptionsMap.containsKey(streamId) == false) {

            // The map key is set before the subscription is posted, so a second call for the same
            // stream, even during posting, sees it and does nothing.
            IDataModelRemoteStreamSubscriptions remoteSubscriptions = new DataModelRemoteStreamSubscriptions(this, _sessionId, peerId, streamId, new RemoteStreamSubscriptionsListener());
            _remoteSubscriptionsMap.put(streamId, remoteSubscriptions);

            // Uses _localPeer directly, so this must only run before dispose.
            remoteSubscriptions.postSubscription(_localPeer.getPeerId(), streamType);
        }
    }

    /**
     * Order: cancel the subscription and free its key, then dispose the inbound connection, then
     * dispose the stream object itself; a null peer or stream id skips the last step, and no
     * inbound connection only logs.
     */
    private void unsubscribeFromRemoteStream(String peerId, String streamId) {

        IDataModelRemoteStreamSubscriptions remoteStreamSubscriptions;
        remoteStreamSubscriptions = _remoteSubscriptionsMap.get(streamId);

        if (remoteStreamSubscriptions != null) {
            // Asks for cancellation through the subscription, while peer removal disposes the
            // subscription outright.
            remoteStreamSubscriptions.requestCancellation();
            _remoteSubscriptionsMap.remove(streamId);
        }

        removeInboundConnection(streamId);

        // Dispose and delete the stream itself (we no longer care that it exists at all)
        IDataModelRemoteStream dataModelRemoteStream = getRemoteStream(peerId, streamId);
        if (dataModelRemoteStream != null) {
            dataModelRemoteStream.dispose();
        }
    }

    // Signaling

    private class DataModelSignalingListener implements ISignalingDataModel.Listener {

        @Override
        public void onAuthenticated() {
            // Success is reported first, then the local peer is posted, which ends in
            // onLocalPeerPosted and the heartbeat, and then session signaling starts delivering
            // active peers.
            _authenticationListener.onAuthenticationSuccessful();
            _localPeer.postLocalPeer();
            _dataModelSession.startSignaling();

        }

        @Override
        public void onAuthenticationFailed() {
            _authenticationListener.onAuthenticationFailed();
        }

        @Override
        public void onConnectedToSession() {
            // Trace: first connect sees null, calls nothing and sets true; a disconnect sets
            // false; the next connect sees false, calls reconnect() and sets true again.
            if (_isConnected != null && !_isConnected) {
                _connectionListener.reconnect();
            }
            _isConnected = true;
        }

        @Override
        public void onDisconnectedFromSession() {
            // Only a change from true to false reports a needed reconnect; a disconnect before the
            // first connect (null) or a repeated one (already false) is ignored.
            if (_isConnected != null && _isConnected) {
                _isConnected = false;
                _connectionListener.onReconnectNeeded();
            }
        }
    }
}
