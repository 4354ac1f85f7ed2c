/*
 * Signals one WebRTC peer connection through a Firebase node with an offerer child and an answerer
 * child. ConnectionType chooses which side is ours: outbound writes offerer and reads answerer,
 * and inbound does the reverse. startSignaling writes our peer id, and only after that write
 * succeeds does it listen for the remote SDP. postLocalSdp writes our SDP with a negotiating
 * state, and startListeningForICE subscribes separately to the remote candidate list.
 * stopSignaling removes both listeners and invalidates any pending peer-id completion.
 */
package com.pelvaro.gotomeeting.free.signaling.firebase;

import android.util.Log;

import com.pelvaro.gotomeeting.free.signaling.ISignalingComponent;
import com.pelvaro.gotomeeting.free.signaling.ISignalingConnection;
import com.pelvaro.gotomeeting.free.signaling.firebase.util.ChildEventListenerAdapter;
import com.pelvaro.gotomeeting.free.webrtc.util.ICEConversionUtil;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.webrtc.PeerConnection;

public class FirebaseConnection implements ISignalingConnection, IFirebaseComponent {

    /**
     * Top-level Firebase key under which each connection node sits, at
     * sessionConnections/<sessionId>/<connectionId>.
     */
    private static final String SESSION_CONNECTIONS = "sessionConnections";
    private static final String TAG = "FirebaseConnection";
    private static final String OFFERER = "offerer";
    private static final String ANSWERER = "answerer";
    private static final String SDP = "sdp";
    private static final String STATE = "state";
    private static final String PEERID = "peerId";
    private static final String ICE = "ice";
    private Firebase _firebaseReference;
    private ISignalingConnection.Listener _listener;
    private String _connectionId;
    private String _localPeerId;
    private ConnectionType _connectionType;

    /**
     * Kept so that stopSignaling can remove exactly the listeners it added.
     */
    private ChildEventListener _remoteICEListener;
    private ChildEventListener _remoteSDPListener;
    /**
     * Identity token for the latest startSignaling call; a peer-id completion acts only if it
     * still matches this token.
     */
    private Object _signalingToken;

    public FirebaseConnection(ISignalingComponent parentComponent, String sessionId, String connectionId, String localPeerId, ISignalingConnection.Listener listener, ConnectionType type)
    {
        _localPeerId = localPeerId;
        _connectionId = connectionId;
        _listener = listener;
        _connectionType = type;
        IFirebaseComponent fbParentComponent = (IFirebaseComponent) parentComponent;
        // The parent must also be an IFirebaseComponent or the cast throws. The path is built from
        // the root, so the parent's own location does not matter.
        _firebaseReference = fbParentComponent.getFirebaseRef().getRoot().child(SESSION_CONNECTIONS).child(sessionId).child(connectionId);
    }

    /**
     * The else branch is reached only when _connectionType is null, because the enum has just two
     * values.
     */
    private Firebase getLocalSdpReference() {
        Firebase ref = null;
        if(_connectionType == ConnectionType.OUTBOUND) {
            ref = _firebaseReference.child(OFFERER);
        } else if (_connectionType == ConnectionType.INBOUND) {
            ref = _firebaseReference.child(ANSWERER);
        } else {
            throw new IllegalStateException("_connectionType is neither INBOUND nor OUTBOUND");
        }
        return ref;
    }

    /**
     * Example: for an OUTBOUND connection, ours is offerer and the remote is answerer, so here we
     * read answerer.
     */
    private Firebase getRemoteSdpReference() {

        Firebase ref = null;

        //Note that this is backwards from the local sdp case, since this is remote
        if(_connectionType == ConnectionType.OUTBOUND) {
            ref = _firebaseReference.child(ANSWERER);
        } else if (_connectionType == ConnectionType.INBOUND) {
            ref = _firebaseReference.child(OFFERER);
        } else {
            throw new IllegalStateException("_connectionType is neither INBOUND nor OUTBOUND");
        }

        return ref;
    }

    private void postLocalPeerIdAndListenForRemoteSdp()
    {
        // A fresh token per call lets a late completion from an earlier start, or one after
        // stopSignaling, be ignored. Otherwise it could attach an SDP listener that nothing
        // removes.
        final Object token = new Object();
        _signalingToken = token;
        getLocalSdpReference().child(PEERID).setValue(_localPeerId, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                if (token != _signalingToken) {
                    return;
                }
                if(firebaseError == null) {
                    _remoteSDPListener = new RemoteSDPListener();
                    // The SDP listener is attached only after our peer id is stored, so the remote
                    // side can already identify us when we start reading its node.
                    getRemoteSdpReference().addChildEventListener(_remoteSDPListener);
                } else {
                    Log.e(TAG, "Failed to post peerId: " + firebaseError.getMessage() + " to path: " + getLocalSdpReference().child(PEERID), new Exception());
                }
            }
        });
    }

    @Override
    public Firebase getFirebaseRef()
    {
        return _firebaseReference;
    }

    @Override
    public void postLocalIceCandidate(JSONObject ice) {

        // push() adds each candidate under a new unique key, so candidates are appended rather
        // than overwriting one another.
        getLocalSdpReference().child(ICE).push().setValue(ICEConversionUtil.JSONIceToFirebaseWriteable(ice));
    }

    @Override
    public void postLocalSdp(final String sdp)
    {
        // SDP and the negotiating state go out in one update; success is reported by
        // LocalSDPSuccessfulPostListener.
        Map<String, Object> updatedChildren = new HashMap<String, Object>();
        updatedChildren.put(SDP, sdp);
        updatedChildren.put(STATE, ConnectionState.NEGOTIATING.toString());
        getLocalSdpReference().updateChildren(updatedChildren, new LocalSDPSuccessfulPostListener());
    }

    @Override
    public void startListeningForICE() {

        // Listens on the remote side's ice list; it is started independently of startSignaling and
        // is removed in stopSignaling.
        _remoteICEListener = new RemoteICEListener();
        getRemoteSdpReference().child(ICE).addChildEventListener(_remoteICEListener);
    }

    @Override
    public void startSignaling() {
        postLocalPeerIdAndListenForRemoteSdp();
    }

    @Override
    public void stopSignaling() {

        // Clearing the token makes any still-pending peer-id completion return without attaching a
        // listener.
        _signalingToken = null;
        if(_remoteICEListener != null) {
            getRemoteSdpReference().child(ICE).removeEventListener(_remoteICEListener);
        }

        if (_remoteSDPListener != null) {
            getRemoteSdpReference().removeEventListener(_remoteSDPListener);
        }
    }

    @Override
    public void updateConnectionState(PeerConnection.IceConnectionState iceState) {
        String state = null;
        // Maps ICE states to the shared state strings. For example, CHECKING writes "connecting",
        // COMPLETED writes "established" and CONNECTED writes "flowing".
        switch (iceState) {
            case NEW:
                state =  ConnectionState.NEGOTIATING.toString();
                break;
            case CHECKING:
                state =  ConnectionState.CONNECTING.toString();
                break;
            case COMPLETED:
                state =  ConnectionState.ESTABLISHED.toString();
                break;
            case CONNECTED:
                state = ConnectionState.FLOWING.toString();
                break;
            case DISCONNECTED:
                state =  ConnectionState.INTERRUPTED.toString();
                break;
            case CLOSED:
                state =  ConnectionState.CLOSED.toString();
                break;
            case FAILED:
                state =  ConnectionState.FAILED.toString();
                break;
            // Any other ICE state is only logged, and nothing is written.
            default:
                Log.e(TAG, "Got invalid state in updateConnectionState: " + iceState.name());
                break;
        }
        if(state != null) {
            getLocalSdpReference().child(STATE).setValue(state);
        }
    }

    //******************************** private classes  ****************************************

    private class LocalSDPSuccessfulPostListener implements Firebase.CompletionListener {

        @Override
        public void onComplete(FirebaseError firebaseError, Firebase firebase) {
            if(firebaseError == null) {
                // Passes this connection's id so the listener can tell which connection's SDP
                // landed.
                _listener.onLocalSdpPosted(_connectionId);
            } else {
                Log.e(TAG, "Failed to post local SDP: " + firebaseError.getMessage());
            }
        }
    }

    private class RemoteICEListener extends ChildEventListenerAdapter {

        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
            // Firebase child listeners also deliver children that existed before attachment, so
            // candidates posted earlier still arrive, one call per candidate.
            JSONObject ice = ICEConversionUtil.FirebaseIceToJSONIce(dataSnapshot);
            _listener.onRemoteIceCandidateReceived(ice);
        }
    }

    //TODO: stop listening, and stop after getting one sdp
    private class RemoteSDPListener extends ChildEventListenerAdapter {

        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
            // The remote node also holds peerId, state and ice children; only the "sdp" child is
            // forwarded, and only when it is first added.
            if(dataSnapshot.getKey().equals(SDP)) {
                String remoteSDP = dataSnapshot.getValue(String.class);
                _listener.onRemoteSdpReceived(remoteSDP);
            }
        }
    }


}
