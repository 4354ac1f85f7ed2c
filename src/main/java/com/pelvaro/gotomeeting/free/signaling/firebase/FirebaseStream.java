/*
 * Mirrors one media stream's node at sharedStreams/<streamId> beneath the parent component's
 * reference. Local writes publish the node with postLocalStream (state LIVE, streamType, type and
 * syncState video/audio enabled flags), later toggle either flag, and mark the stream ENDED; a
 * server-side onDisconnect write marks it ENDED if the connection drops first. startSignaling
 * reports the syncState flags and the state transitions to the Listener, and stopSignaling
 * detaches those two listeners.
 */
package com.pelvaro.gotomeeting.free.signaling.firebase;

import android.util.Log;

import com.pelvaro.gotomeeting.free.datamodel.stream.IDataModelStream;
import com.pelvaro.gotomeeting.free.signaling.ISignalingComponent;
import com.pelvaro.gotomeeting.free.signaling.ISignalingStream;
import com.pelvaro.gotomeeting.free.signaling.firebase.util.ChildEventListenerAdapter;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

public class FirebaseStream implements ISignalingStream, IFirebaseComponent {

    private static final String TAG = "FirebaseStream";

    private static final String SHARED_STREAMS = "sharedStreams";

    private static final String STATE = "state";
    private static final String STREAM_TYPE = "streamType";
    private static final String SYNC_STATE = "syncState";
    private static final String TYPE = "type";
    private static final String ENABLED = "enabled";
    private static final String VIDEO = "video";
    private static final String AUDIO = "audio";

    private Firebase _firebaseReference;
    private Listener _listener;
    private ValueEventListener _stateListener;
    private ChildEventListener _audioVideoStateListener;

    public FirebaseStream(ISignalingComponent peer, String streamId, Listener listener) {
        _listener = listener;
        // No getRoot() here: under a FirebasePeer the path becomes
        // sessionPeers/<sessionId>/<peerId>/sharedStreams/<streamId>, the node
        // FirebasePeer.listenForStreams watches.
        _firebaseReference = ((IFirebaseComponent)peer).getFirebaseRef().child(SHARED_STREAMS).child(streamId);
    }

    public Firebase getFirebaseRef() {
        return _firebaseReference;
    }

    public void postLocalAudioState(boolean isAudioEnabled){
        // Only syncState/audio/enabled is written, leaving the video flag as is; a
        // SyncStateListener sees this as a change to its "audio" child.
        _firebaseReference.child(SYNC_STATE)
                .child(AUDIO)
                .child(ENABLED)
                .setValue(isAudioEnabled);
    }

    public void postLocalStream(boolean videoEnabled, boolean audioEnabled, String streamType, String type){
        if(_firebaseReference != null) {
            Map<String, Object> streamValues = createLocalStreamValuesMap(videoEnabled, audioEnabled, streamType, type);
            // Registered before the update so that a drop at any point after publishing leaves the
            // stream marked ENDED.
            _firebaseReference.child(STATE).onDisconnect().setValue(IDataModelStream.State.ENDED.toString());
            // updateChildren replaces each top-level key it names, so syncState is overwritten as
            // a whole map while other children of the stream node stay.
            _firebaseReference.updateChildren(streamValues);
        } else {
            Log.e(TAG, "Failed to post local stream due to null firebase reference!");
        }
    }

    public void postLocalStreamEnded(){
        _firebaseReference
                .child(STATE)
                .setValue(IDataModelStream.State.ENDED.toString(), new Firebase.CompletionListener() {
                    @Override
                    public void onComplete(FirebaseError error, Firebase firebase) {
                        if (null == error) {
                            _firebaseReference
                                    .child(STATE)
                                    .onDisconnect()
                                    .cancel();
                        }
                    }
                });
    }

    public void postLocalVideoState(boolean isVideoEnabled) {
        _firebaseReference.child(SYNC_STATE)
                .child(VIDEO)
                .child(ENABLED)
                .setValue(isVideoEnabled);
    }

    @Override
    public void startSignaling() {
        _audioVideoStateListener = new SyncStateListener();
        // onChildAdded fires for the video and audio children already present, so the initial
        // flags reach the Listener before any change.
        _firebaseReference.child(SYNC_STATE).addChildEventListener(_audioVideoStateListener);

        _stateListener = new StateListener();
        // Fires once on attach and again on each change of state.
        _firebaseReference.child(STATE).addValueEventListener(_stateListener);
    }

    @Override
    public void stopSignaling() {
        if (_audioVideoStateListener != null) {
            _firebaseReference.child(SYNC_STATE).removeEventListener(_audioVideoStateListener);
        }
        if (_stateListener != null) {
            _firebaseReference.child(STATE).removeEventListener(_stateListener);
        }
    }

    /**
     * Example: (true, false, "video", "webcam") yields state = LIVE's string, streamType "video",
     * type "webcam", syncState {video {enabled true}, audio {enabled false}}.
     */
    private Map<String, Object> createLocalStreamValuesMap(boolean videoEnabled, boolean audioEnabled, String streamType, String type) {
        Map<String, Object> streamValues = new HashMap<>();

        streamValues.put(STATE, IDataModelStream.State.LIVE.toString());
        streamValues.put(STREAM_TYPE, streamType);
        streamValues.put(TYPE, type);

        Map<String, Object> syncState = new HashMap<>();
        Map<String, Object> videoState = new HashMap<>();
        videoState.put(ENABLED, videoEnabled);
        Map<String, Object> audioState = new HashMap<>();
        audioState.put(ENABLED, audioEnabled);
        syncState.put(VIDEO, videoState);
        syncState.put(AUDIO, audioState);

        streamValues.put(SYNC_STATE, syncState);

        return streamValues;
    }

    /**
     *  AudioVideoStateListener imlementation
     */
    private class SyncStateListener extends ChildEventListenerAdapter{
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
            processDataSnapshot(dataSnapshot);
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
            processDataSnapshot(dataSnapshot);
        }

        private void processDataSnapshot(DataSnapshot dataSnapshot) {
            // The child key names which flag changed; keys other than video and audio are only
            // logged.
            switch(dataSnapshot.getKey()) {
                case VIDEO :
                    boolean videoEnabled = dataSnapshot.child(ENABLED).getValue(Boolean.class);
                    _listener.onVideoStateUpdated(videoEnabled);
                    break;
                case AUDIO:
                    boolean audioEnabled = dataSnapshot.child(ENABLED).getValue(Boolean.class);
                    _listener.onAudioStateUpdated(audioEnabled);
                    break;
                default:
                    Log.e(TAG, "AudioVideoStateListener got child update on invalid field.");
            }
        }
    }

    /**
     *  StateListener imlementation
     */
    private class StateListener implements ValueEventListener{
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // The equals call is made on the constant string, so a null state matches neither
            // branch; any string other than LIVE's or ENDED's also produces no callback.
            String state = dataSnapshot.getValue(String.class);

            // The state node may be absent, in which case the value is null
            if (IDataModelStream.State.LIVE.toString().equals(state)) {
                _listener.onStreamStarted();
            } else if (IDataModelStream.State.ENDED.toString().equals(state)) {
                _listener.onStreamEnded();
            }
        }

        @Override
        public void onCancelled(FirebaseError firebaseError) {
        }
    }
}
