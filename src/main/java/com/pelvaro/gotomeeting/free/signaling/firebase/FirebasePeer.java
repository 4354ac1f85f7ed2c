/*
 * Keeps one peer's record at sessionPeers/<sessionId>/<peerId> under the database root and reports
 * changes on it to a Listener. postLocalPeer marks the peer connected with server timestamps and
 * registers server-side onDisconnect writes, so a dropped connection sets connected to false and
 * stamps disconnectedSince; postLocalPeerLeft records a deliberate leave. startSignaling watches
 * the connected flag, listenForStreams watches the sharedStreams children, and stopSignaling
 * detaches whichever of these was attached and cancels the pending onDisconnect writes.
 * getFirebaseRef exposes the peer node so other components, such as FirebaseStream, can build
 * their paths beneath it.
 */
package com.pelvaro.gotomeeting.free.signaling.firebase;

import android.util.Log;

import com.pelvaro.gotomeeting.free.datamodel.stream.IDataModelStream;
import com.pelvaro.gotomeeting.free.signaling.ISignalingComponent;
import com.pelvaro.gotomeeting.free.signaling.ISignalingPeer;
import com.pelvaro.gotomeeting.free.signaling.firebase.util.ChildEventListenerAdapter;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ServerValue;
import com.firebase.client.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

public class FirebasePeer implements ISignalingPeer, IFirebaseComponent {

    private static final String TAG = "FirebasePeer";

    private static final String JOINED_AT = "joinedAt";
    private static final String LEFT_AT = "leftAt";
    private static final String CONNECTED_AT = "connectedAt";
    private static final String DISCONNECTED_SINCE = "disconnectedSince";
    private static final String CONNECTED = "connected";
    private static final String STREAMTYPE = "streamType";
    private static final String TYPE = "type";
    private static final String VIDEO = "video";
    private static final String WEBCAM = "webcam";
    private static final String SCREEN_SHARING = "sharedScreen";
    private static final String SHAREDSTREAMS = "sharedStreams";
    private static final String SESSION_PEERS = "sessionPeers";

    private Firebase _firebaseReference;
    private Listener _listener;
    private ChildEventListener _streamEventListener;
    private ValueEventListener _connectionStateListener;

    public FirebasePeer(ISignalingComponent session, String sessionId, String peerId, Listener listener) {
        _listener = listener;
        // The cast requires session to also implement IFirebaseComponent, or a ClassCastException
        // is thrown; getRoot() makes the path start at the database root wherever the session's
        // own reference points.
        _firebaseReference = ((IFirebaseComponent)session).getFirebaseRef().getRoot()
                .child(SESSION_PEERS).child(sessionId).child(peerId);
    }

    public Firebase getFirebaseRef() {
        return _firebaseReference;
    }

    public void listenForStreams() {
        _streamEventListener = new StreamEventListener();
        // onChildAdded fires for each stream already under sharedStreams when attached as well as
        // for later ones; the listener is kept in a field so stopSignaling can detach it.
        _firebaseReference.child(SHAREDSTREAMS).addChildEventListener(_streamEventListener);
    }

    public void postLocalPeer() {
        Map<String, Object> peerMap = new HashMap<>();
        peerMap.put(CONNECTED, true);
        // ServerValue.TIMESTAMP is a placeholder the server replaces with its own clock in
        // milliseconds, so joinedAt and connectedAt do not depend on the device clock.
        peerMap.put(JOINED_AT, ServerValue.TIMESTAMP);
        peerMap.put(CONNECTED_AT, ServerValue.TIMESTAMP);

        // These writes are queued on the server and run only if the connection drops, so a crash
        // or network loss still leaves connected false and a disconnectedSince time.
        _firebaseReference.child(CONNECTED).onDisconnect().setValue(false);
        _firebaseReference.child(DISCONNECTED_SINCE).onDisconnect().setValue(ServerValue.TIMESTAMP);
        // updateChildren merges only these three keys, leaving other children such as
        // sharedStreams and leftAt in place; the result is reported through
        // LocalPeerPostCompletionListener.
        _firebaseReference.updateChildren(peerMap, new LocalPeerPostCompletionListener());
    }

    public void postLocalPeerLeft() {
        // If PeerConnectionStateListener is attached, writing false here makes it call
        // onPeerDisconnected; the onDisconnect writes stay registered until stopSignaling cancels
        // them.
        _firebaseReference.child(CONNECTED).setValue(false);
        _firebaseReference.child(LEFT_AT).setValue(ServerValue.TIMESTAMP);
    }

    public void startSignaling() {
        _connectionStateListener = new PeerConnectionStateListener();
        // A value listener fires once with the current value when attached and again on every
        // change.
        _firebaseReference.child(CONNECTED).addValueEventListener(_connectionStateListener);
    }

    public void stopSignaling() {
        if (_streamEventListener != null) {
            _firebaseReference.child(SHAREDSTREAMS).removeEventListener(_streamEventListener);
        }
        if (_connectionStateListener != null){
            _firebaseReference.child(CONNECTED).removeEventListener(_connectionStateListener);
        }
        // Cancelling means a later connection drop no longer writes connected or disconnectedSince
        // for this peer.
        _firebaseReference.child(CONNECTED).onDisconnect().cancel();
        _firebaseReference.child(DISCONNECTED_SINCE).onDisconnect().cancel();
    }

    /**
     *  StreamEventListener imlementation for sharedStream
     */
    private class StreamEventListener extends ChildEventListenerAdapter {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChild) {
            Log.d(TAG, "stream added");
            // The child key under sharedStreams is the stream ID.
            String streamId = dataSnapshot.getKey();

            IDataModelStream.Type type;
            // getValue returns null when the type child is absent; the switch maps null to an
            // empty string because switching on a null String throws NullPointerException.
            String typeStringValue = dataSnapshot.child(TYPE).getValue(String.class);
            // Any type other than sharedScreen or webcam is logged and treated as WEBCAM.
            switch (typeStringValue == null ? "" : typeStringValue) {
                case SCREEN_SHARING :
                    type = IDataModelStream.Type.SCREEN_SHARING;
                    break;
                case WEBCAM :
                    type = IDataModelStream.Type.WEBCAM;
                    break;
                    default:
                        type = IDataModelStream.Type.WEBCAM;
                        Log.e(TAG,"Invalid type on new stream, defaulting to WEBCAM");
            }

            IDataModelStream.StreamType streamType;
            String streamtypeStringValue = dataSnapshot.child(STREAMTYPE).getValue(String.class);
            // Only "video" is recognised, so a missing or other value, for example "audio", still
            // yields VIDEO, with an error logged.
            switch (streamtypeStringValue == null ? "" : streamtypeStringValue) {
                case VIDEO :
                    streamType = IDataModelStream.StreamType.VIDEO;
                    break;
                default:
                    streamType = IDataModelStream.StreamType.VIDEO;
                    Log.e(TAG,"Invalid streamtype on new stream: " + streamtypeStringValue + ", defaulting to VIDEO");
            }

            _listener.onStreamAdded(streamId, type, streamType);
        }
    }

    /**
     *  LocalPeerPostCompletionListener imlementation
     */
    private class LocalPeerPostCompletionListener implements Firebase.CompletionListener {
        @Override
        public void onComplete(FirebaseError firebaseError, Firebase firebase) {
            // On failure only a log line is written; the Listener gets no callback in that case.
            if (firebaseError == null) {
                Log.d(TAG, "Success posting local peer.");
                _listener.onSuccessfullyPosted();
            } else {
                Log.e(TAG, "Failed to post local peer to firebase! Error message: " + firebaseError.getMessage());
            }
        }
    }

    /**
     * peerConnectionStateListener = The purpose of this value event listener is to simply monitor if the peer's connection state changes
     * and notify the listener accordingly
     */
    private class PeerConnectionStateListener implements ValueEventListener {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // The result is null while the node is absent, so an absent value and false both lead
            // to onPeerDisconnected, for example when attached before postLocalPeer has written.
            Boolean connected = dataSnapshot.getValue(Boolean.class);
            if (connected != null && connected) {
                _listener.onPeerConnected();
            } else {
                _listener.onPeerDisconnected();
            }
        }

        /**
         * A cancelled listener produces no Listener callback.
         */
        @Override
        public void onCancelled(FirebaseError firebaseError) {
        }
    }
}
