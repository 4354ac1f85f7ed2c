/*
 * Manages the session node at sessions/<sessionId> under the database root: it keeps the local
 * peer's entry under peerPresenceActivities alive with a periodic server-timestamp heartbeat and
 * reports other peers' presence and the session's currentContent to a Listener.
 * postLocalActivePeerAndStartHeartbeat registers a server-side removal on disconnect and starts a
 * Timer that writes at once and then every 30 seconds; removeLocalActivePeer stops the timer and
 * deletes the entry. startSignaling attaches the presence and content listeners, and stopSignaling
 * detaches them and cancels the pending removal. The _shouldPostHeartbeat flag, read and written
 * under this object's monitor, keeps a tick that runs after stopHeartbeat from writing.
 */
package com.pelvaro.gotomeeting.free.signaling.firebase;

import android.util.Log;

import com.pelvaro.gotomeeting.free.signaling.ISignalingComponent;
import com.pelvaro.gotomeeting.free.signaling.ISignalingSession;
import com.pelvaro.gotomeeting.free.signaling.firebase.util.ChildEventListenerAdapter;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ServerValue;
import com.firebase.client.ValueEventListener;

import java.util.Timer;
import java.util.TimerTask;

public class FirebaseSession implements ISignalingSession, IFirebaseComponent {

    private static final String TAG = "FirebaseSession";
    /**
     * 30 seconds in milliseconds: 30 × 1000 = 30000.
     */
    private static final long HEARTBEAT_INTERVAL = 30L * 1000;

    private static final String SESSIONS = "sessions";
    private static final String PEER_PRESENCE_ACTIVITIES = "peerPresenceActivities";
    private static final String CURRENT_CONTENT = "currentContent";
    
    private Listener _listener;
    private Boolean _shouldPostHeartbeat = false;
    private String _localPeerId;
    private Firebase _firebaseReference;
    private Timer _heartbeatTimer;
    private ChildEventListener _activePeerListener;
    private ValueEventListener _currentContentListener;

    public FirebaseSession(ISignalingComponent client, String sessionId, Listener listener) {
        _listener = listener;
        _firebaseReference = ((IFirebaseComponent)client).getFirebaseRef().getRoot().child(SESSIONS).child(sessionId);
    }

    public Firebase getFirebaseRef() {
        return _firebaseReference;
    }

    public void postLocalActivePeerAndStartHeartbeat(String localPeerId) {
        _localPeerId = localPeerId;
        _shouldPostHeartbeat = true;
        // The Timer runs HeartbeatTimerTask on its own background thread; a new one is needed
        // because a cancelled Timer cannot schedule again.
        _heartbeatTimer = new Timer();

        // The server removes this entry if the connection drops before removeLocalActivePeer runs,
        // and remote ActivePeerListeners then see onChildRemoved.
        _firebaseReference.child(PEER_PRESENCE_ACTIVITIES).child(localPeerId).onDisconnect().removeValue();
        // A delay of 0 writes the first heartbeat immediately; Timer.schedule with a period is
        // fixed-delay, so ticks are 30 seconds apart after each run.
        _heartbeatTimer.schedule(new HeartbeatTimerTask(localPeerId), 0, HEARTBEAT_INTERVAL);
    }

    public void removeLocalActivePeer() {
        // The heartbeat is stopped first so that no later tick can write the entry back after it
        // is removed.
        stopHeartbeat();

        // _localPeerId is null if no peer was ever posted, and then there is nothing to remove.
        if (_localPeerId != null) {
            _firebaseReference.child(PEER_PRESENCE_ACTIVITIES).child(_localPeerId).removeValue();
        }
    }
    
    public void startSignaling() {
        Log.d(TAG, "startSignaling");

        _activePeerListener = new ActivePeerListener();
        _currentContentListener = new CurrentContentListener();

        _firebaseReference.child(PEER_PRESENCE_ACTIVITIES).addChildEventListener(_activePeerListener);
        // Fires once with the current value on attach, so the Listener learns the content, or its
        // absence, right away.
        _firebaseReference.child(CURRENT_CONTENT).addValueEventListener(_currentContentListener);
    }
    
    public void stopSignaling() {
        if (_activePeerListener != null) {
            _firebaseReference.child(PEER_PRESENCE_ACTIVITIES).removeEventListener(_activePeerListener);
        }
        if (_currentContentListener != null) {
            _firebaseReference.child(CURRENT_CONTENT).removeEventListener(_currentContentListener);
        }
        if (_localPeerId != null) {
            // The heartbeat keeps running here; only removeLocalActivePeer stops it.
            _firebaseReference.child(PEER_PRESENCE_ACTIVITIES).child(_localPeerId).onDisconnect().cancel();
        }
    }

    /**
     * Synchronized on the same monitor the heartbeat task takes, so the flag change and the task's
     * check cannot interleave.
     */
    private synchronized void stopHeartbeat() {
        _shouldPostHeartbeat = false;
        if (_heartbeatTimer != null) {
            _heartbeatTimer.cancel();
        }
    }

    /**
     *  ActivePeerListener imlementation
     */
    private class ActivePeerListener extends ChildEventListenerAdapter {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
            String peerId = dataSnapshot.getKey();
            _listener.onActivePeerAdded(peerId);
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            String peerId = dataSnapshot.getKey();
            _listener.onActivePeerRemoved(peerId);
        }
    }


    /**
     *  CurrentContentListener imlementation
     */
    private class CurrentContentListener implements ValueEventListener {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // Null when the node is absent or deleted, which maps to onCurrentContentRemoved.
            String currentContent = dataSnapshot.getValue(String.class);
            if (currentContent != null) {
                _listener.onCurrentContentUpdated(currentContent);
            } else {
                _listener.onCurrentContentRemoved();
            }
        }

        @Override
        public void onCancelled(FirebaseError firebaseError) {
        }
    }

    /**
     *  HeartbeatTimerTask imlementation
     */
    private class HeartbeatTimerTask extends TimerTask {
        /**
         * Shadows the outer field, so the task keeps the ID it was scheduled with.
         */
        private String _localPeerId;

        public HeartbeatTimerTask(String localPeerId) {
            _localPeerId = localPeerId;
        }

        @Override
        public void run() {
            synchronized (FirebaseSession.this) {
                if (_shouldPostHeartbeat) {
                    // setValue with a priority stores the server time as both value and priority
                    // of the entry, so each heartbeat refreshes both.
                    _firebaseReference.child(PEER_PRESENCE_ACTIVITIES).child(_localPeerId)
                            .setValue(ServerValue.TIMESTAMP, ServerValue.TIMESTAMP);
                }
            }
        }
    }
}
