/*
 * Negotiates subscriptions to one publisher's stream through the children of
 * sessionStreamSubscriptions/<sessionId>/<publisherId>/<streamId>, one child per subscription
 * UUID. A subscriber calls postLocalSubscription, which writes subscriberId under a fresh UUID
 * and, once that write succeeds, watches the child for the publisher's connectionId and for a
 * voiding state; requestCancellation sets its cancelled flag. A publisher calls
 * setupRemoteSubscriberListener, which marks each non-voided child ACCEPTED, records its ID and
 * reports it; acceptSubscription later posts CONNECTED with a connectionId, a cancelled flag leads
 * to REVOKED, and revokeAllSubscriptions revokes every recorded ID. _localSubscriptionId and
 * _remoteSubscriptionIds carry state between these calls and the listener callbacks.
 */
package com.pelvaro.gotomeeting.free.signaling.firebase;

import android.util.Log;

import com.pelvaro.gotomeeting.free.datamodel.stream.IDataModelStream;
import com.pelvaro.gotomeeting.free.signaling.ISignalingComponent;
import com.pelvaro.gotomeeting.free.signaling.ISignalingStreamSubscriptions;
import com.pelvaro.gotomeeting.free.signaling.firebase.util.ChildEventListenerAdapter;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Implements the Firebase reference versions of Signaling Stream Subscriptions.
 */
public class FirebaseStreamSubscriptions implements  ISignalingStreamSubscriptions, IFirebaseComponent {

    private static final String TAG = "FirebaseStreamSubscriptions";

    private static final String CANCELLED = "cancelled";
    private static final String CONNECTION_ID = "connectionId";
    private static final String SUBSCRIBER_ID = "subscriberId";
    private static final String STATE = "state";
    private static final String STREAM_SUBSCRIPTIONS = "sessionStreamSubscriptions";

    private Listener _listener;
    private Firebase _firebaseReference;
    private ChildEventListener _localSubscriptionAcceptanceListener;
    private ChildEventListener _remoteSubscriberListener;
    /**
     * Added in RemoteSubscriberListener.onChildAdded, removed when a child's state becomes voided,
     * and emptied by revokeAllSubscriptions.
     */
    private List<String> _remoteSubscriptionIds;
    /**
     * ID of the most recent local subscription; each postLocalSubscription replaces it.
     */
    private String _localSubscriptionId;

    public FirebaseStreamSubscriptions(ISignalingComponent parentComponent, String sessionId, String publisherId, String streamId, Listener listener) {
        _listener = listener;
        _remoteSubscriptionIds = new ArrayList<>();
        // Subscriptions live under <component
        // node>/sessionStreamSubscriptions/<sessionId>/<publisherId>/<streamId>. Each child is
        // keyed by a subscription UUID.
        _firebaseReference = ((IFirebaseComponent)parentComponent).getFirebaseRef().child(STREAM_SUBSCRIPTIONS).child(sessionId).child(publisherId).child(streamId);
    }

    public Firebase getFirebaseRef() {
        return _firebaseReference;
    }

    /**
     * Subscribe to a stream we don't own
     *
     * @param subscriberId - The local peer ID, posted as the subscriber ID.
     * @param streamType - The stream type.
     */
    public void postLocalSubscription(String subscriberId, IDataModelStream.Type streamType){
        // The previous subscription's acceptance listener is detached so its callbacks stop; the
        // old child itself stays in the database.
        if (_localSubscriptionAcceptanceListener != null) {
            _firebaseReference.child(_localSubscriptionId).removeEventListener(_localSubscriptionAcceptanceListener);
            _localSubscriptionAcceptanceListener = null;
        }
        // A random UUID gives each subscriber writing under this stream its own key.
        _localSubscriptionId = UUID.randomUUID().toString();

        // Writing subscriberId creates the subscription child, which the publisher's
        // RemoteSubscriberListener receives through onChildAdded.
        _firebaseReference
                .child(_localSubscriptionId)
                .child(SUBSCRIBER_ID)
                .setValue(
                        subscriberId,
                        new LocalSubscriptionPostCompletionListener(streamType));
    }

    /**
     * Sets up a listener for any incoming remote subscriptions.
     */
    public void setupRemoteSubscriberListener() {
        _remoteSubscriberListener = new RemoteSubscriberListener();
        // Every subscription child that is not voided, existing or new, is recorded so that revokeAllSubscriptions
        // can reach it.
        _firebaseReference.addChildEventListener(_remoteSubscriberListener);
    }

    /**
     * Accept a subscription from a remote subscriber.
     *
     * @param remoteSubscriptionId - The remote subscription's ID. This is a UUID created by the subscriber.
     * @param localConnectionId - The local connection ID posted to the subscription.
     */
    public void acceptSubscription(final String remoteSubscriptionId, final String localConnectionId){
        Map<String, Object> localSubscriptionMap = new HashMap<>();

        localSubscriptionMap.put(STATE, SharedStreamSubscriptionState.CONNECTED.toString());
        localSubscriptionMap.put(CONNECTION_ID, localConnectionId);
        // updateChildren merges state and connectionId, keeping subscriberId and any cancelled
        // flag; the subscriber's acceptance listener sees connectionId arrive and calls
        // onLocalSubscriptionAccepted.
        _firebaseReference.child(remoteSubscriptionId).updateChildren(localSubscriptionMap);
    }

    /**
     * Request that the local subscription be cancelled.
     */
    public void requestCancellation(){
        // No-op when nothing was posted; otherwise the publisher's onChildChanged sees cancelled
        // true and revokes the subscription.
        if (_localSubscriptionId != null) {
            _firebaseReference.child(_localSubscriptionId).child(CANCELLED).setValue(true);
        }
    }

    private void revokeSubscription(String subscriptionId){
        // Both sides' listeners read REVOKED as a voided state when it arrives as a change.
        _firebaseReference.child(subscriptionId).child(STATE).setValue(SharedStreamSubscriptionState.REVOKED.toString());
    }

    /**
     * Revokes all remote subscriptions.
     */
    public void revokeAllSubscriptions(){
        if (_remoteSubscriptionIds != null){
            for(String subscriptionId : _remoteSubscriptionIds){
                revokeSubscription(subscriptionId);
            }
            // Clearing ensures a second call does not revoke the same IDs again.
            _remoteSubscriptionIds.clear();
        }
    }

    /**
     * No listeners start here; setupRemoteSubscriberListener and postLocalSubscription attach
     * them.
     */
    @Override
    public void startSignaling() {
    }

    /**
     *  Cancel all listeners
     */
    @Override
    public void stopSignaling() {
        if (_remoteSubscriberListener != null) {
            _firebaseReference.removeEventListener(_remoteSubscriberListener);
        }

        if (_localSubscriptionAcceptanceListener != null) {
            // Detaches from the child of the current _localSubscriptionId, the one the listener
            // was attached to.
            _firebaseReference.child(_localSubscriptionId).removeEventListener(_localSubscriptionAcceptanceListener);
        }
    }


    /**
     *  This determines if a subscription is invalid based upon the state that is being
     *  passed in.
     */
    private Boolean isSubscriptionVoided(String state) {
        // A null state returns false; only CANCELLED, FAILED and REVOKED count as voided, so
        // ACCEPTED and CONNECTED keep a subscription active.
        return state != null && (state.equals(SharedStreamSubscriptionState.CANCELLED.toString()) ||
                                 state.equals(SharedStreamSubscriptionState.FAILED.toString()) ||
                                 state.equals(SharedStreamSubscriptionState.REVOKED.toString()));
    }

    /**
     * LocalSubscriptionPostCompletionListener imlementation
     */
    private class LocalSubscriptionPostCompletionListener implements Firebase.CompletionListener{

        private IDataModelStream.Type _type;

        public LocalSubscriptionPostCompletionListener(IDataModelStream.Type type){
            _type = type;
        }

        @Override
        public void onComplete(FirebaseError firebaseError, Firebase firebase) {
            if (firebaseError == null) {
                // firebase is the written subscriberId child, so its parent key is the
                // subscription ID; if another postLocalSubscription has replaced
                // _localSubscriptionId in the meantime, this stale completion attaches nothing.
                if (!firebase.getParent().getKey().equals(_localSubscriptionId)) {
                    return;
                }
                _localSubscriptionAcceptanceListener = new LocalSubscriptionAcceptanceListener(_type);
                // onChildAdded fires once per field of the subscription child: subscriberId at
                // once, connectionId when the publisher accepts.
                _firebaseReference
                        .child(_localSubscriptionId)
                        .addChildEventListener(_localSubscriptionAcceptanceListener);

            }else{
                Log.e(TAG, "Error subscribing to remote stream: " + firebaseError.getMessage());
            }
        }
    }

    /**
     * LocalSubscriptionAcceptanceListener imlementation
     */
    private class LocalSubscriptionAcceptanceListener extends ChildEventListenerAdapter {
        private IDataModelStream.Type _type;

        public LocalSubscriptionAcceptanceListener(IDataModelStream.Type type){
            _type = type;
        }

        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
            // Only the arrival of connectionId counts as acceptance; the ACCEPTED state alone
            // causes no callback.
            if (dataSnapshot.getKey().equals(CONNECTION_ID)) {
                String connectionId = dataSnapshot.getValue(String.class);
                _listener.onLocalSubscriptionAccepted(connectionId, _type);
            }
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
            // Only changes to state are checked here, against the voided set.
            if (dataSnapshot.getKey().equals(STATE)) {
                String state = dataSnapshot.getValue(String.class);
                if (isSubscriptionVoided(state)) {
                    _listener.onLocalSubscriptionVoided();
                }
            }

        }
    }

    /**
     * RemoteSubscriberListener imlementation
     */
    private class RemoteSubscriberListener extends ChildEventListenerAdapter{
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey){
            String remoteSubscriptionId = dataSnapshot.getKey();
            // Children already voided, such as earlier cancelled subscriptions present when the
            // listener attaches, are skipped and not recorded.
            if (isSubscriptionVoided(dataSnapshot.child(STATE).getValue(String.class))) {
                return;
            }
            // Also fires for subscriptions already present when attached, so those not voided are
            // recorded and marked ACCEPTED too.
            _remoteSubscriptionIds.add(remoteSubscriptionId);
            _listener.onRemoteSubscriptionAdded(remoteSubscriptionId);
            // This write fires onChildChanged on the same child; ACCEPTED is not voided and no
            // cancelled flag is set, so that pass does nothing.
            dataSnapshot.child(STATE).getRef().setValue(SharedStreamSubscriptionState.ACCEPTED.toString());
        }

        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
            String remoteSubscriptionId = dataSnapshot.getKey();
            // Null if the subscription was never accepted; it is passed as is to
            // onRemoteSubscriptionVoided.
            String connectionId = dataSnapshot.child(CONNECTION_ID).getValue(String.class);
            String state = null;

            if (dataSnapshot.hasChild(STATE)) {
                state = dataSnapshot.child(STATE).getValue(String.class);
            }
            if (isSubscriptionVoided(state)) {
                _listener.onRemoteSubscriptionVoided(connectionId);
                _remoteSubscriptionIds.remove(remoteSubscriptionId);
                return;
            }
            // Trace: the subscriber sets cancelled true, this branch writes REVOKED, and the
            // resulting change takes the voided branch above, calling onRemoteSubscriptionVoided
            // and dropping the ID.
            if (dataSnapshot.hasChild(CANCELLED)) {
                Boolean cancelled = dataSnapshot.child(CANCELLED).getValue(Boolean.class);
                if (cancelled) {
                    revokeSubscription(remoteSubscriptionId);
                }
            }
        }
    }
}
