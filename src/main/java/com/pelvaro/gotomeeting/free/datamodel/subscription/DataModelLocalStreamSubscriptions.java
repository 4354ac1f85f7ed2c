/*
 * Links remote peers' subscriptions to one of our own streams with the outbound connections that
 * serve them. A Firebase-backed signaling object watches the stream's subscription data and
 * reports events to an inner listener. When a subscriber is added, the outer listener is asked to
 * build a connection. That connection's id then flows back through a per-subscription callback
 * into acceptSubscription. dispose stops the watch and revokes every subscription.
 */
package com.pelvaro.gotomeeting.free.datamodel.subscription;

import com.pelvaro.gotomeeting.free.datamodel.IModelComponent;
import com.pelvaro.gotomeeting.free.datamodel.stream.IDataModelStream;
import com.pelvaro.gotomeeting.free.signaling.ISignalingComponent;
import com.pelvaro.gotomeeting.free.signaling.ISignalingStreamSubscriptions;
import com.pelvaro.gotomeeting.free.signaling.firebase.FirebaseStreamSubscriptions;

//Subscriptions held by remote peers to one of our own streams. For each remote subscription added we ask our
//listener to create an outbound connection and then accept the subscription with that connection's id.

public class DataModelLocalStreamSubscriptions implements IDataModelLocalStreamSubscriptions {

    private static final String TAG = "DataModelLocalStreamSubscriptions";
    /**
     * Owner-supplied callback that creates outbound connections and hears about voided
     * subscriptions; it is set once in the constructor.
     */
    private Listener _listener;
    /**
     * Signaling object for this stream. Every subscription event arrives through it, and every
     * accept or revoke goes out through it.
     */
    private ISignalingStreamSubscriptions _signalingSubscription;
    /**
     * Stream id handed to the listener with each added subscription, so one listener can serve
     * several streams.
     */
    String _streamId;

    public DataModelLocalStreamSubscriptions(IModelComponent parentComponent, String sessionId, String publisherId, String streamId, Listener listener) {
        _streamId = streamId;
        _listener = listener;
        _signalingSubscription = new FirebaseStreamSubscriptions(parentComponent.getSignalingComponent(), sessionId, publisherId, streamId, new LocalStreamSubscriptionsSignalingListener());
    }

    @Override
    public void dispose() {
        // Signaling is stopped before all subscriptions are revoked, so the subscriber watch is
        // already down when the revocations are written.
        _signalingSubscription.stopSignaling();
        _signalingSubscription.revokeAllSubscriptions();
    }

    @Override
    public ISignalingComponent getSignalingComponent() {
        // Exposes the subscription signaling object itself, so callers can drive its start and
        // stop directly.
        return _signalingSubscription;
    }

    @Override
    public void startSignaling() {
        // Installs the watch for remote subscribers; no subscription events reach the inner
        // listener before this is called.
        _signalingSubscription.setupRemoteSubscriberListener();
    }


    //******************************************  private classes  ***************************************

    private class LocalStreamSubscriptionsSignalingListener implements ISignalingStreamSubscriptions.Listener
    {
        /**
         * Events about our own subscriptions are left empty because this object only tracks
         * subscribers to our stream.
         */
        @Override
        public void onLocalSubscriptionAccepted(String connectionId, IDataModelStream.Type streamType)
        {

        }

        @Override
        public void onLocalSubscriptionVoided() {

        }

        @Override
        public void onRemoteSubscriptionAdded(String subscriptionId) {
            // Each added subscription gets its own callback that holds its id. For example,
            // subscription "s1" whose connection is created as "c7" leads to
            // acceptSubscription("s1", "c7").
            _listener.onRemoteSubscriptionAdded(_streamId, new RemoteSubscriptionOutboundConnectionCreationListener(subscriptionId));
        }

        @Override
        public void onRemoteSubscriptionVoided(String connectionId) {
            // Voids are identified by connection id, not subscription id, so the listener must map
            // connections back to their subscriptions itself.
            _listener.onRemoteSubscriptionVoided(connectionId);
        }

    }

    private class RemoteSubscriptionOutboundConnectionCreationListener implements OutboundConnectionCreationListener
    {
        private String subscriptionId;

        public RemoteSubscriptionOutboundConnectionCreationListener(String subscriptionId)
        {
            this.subscriptionId = subscriptionId;
        }


        @Override
        public void onOutboundConnectionCreated(String connectionId) {
            // Runs only after the listener reports that the outbound connection exists, so a
            // subscription is accepted only once it has a connection id.
            _signalingSubscription.acceptSubscription(subscriptionId, connectionId);
        }
    }

}
