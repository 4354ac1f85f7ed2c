package com.pelvaro.gotomeeting.free.datamodel.subscription;

import com.pelvaro.gotomeeting.free.datamodel.IModelComponent;
import com.pelvaro.gotomeeting.free.datamodel.stream.IDataModelStream;
import com.pelvaro.gotomeeting.free.signaling.ISignalingComponent;
import com.pelvaro.gotomeeting.free.signaling.ISignalingStreamSubscriptions;
import com.pelvaro.gotomeeting.free.signaling.firebase.FirebaseStreamSubscriptions;

//Our user's subscription to a stream published by a remote peer. Posting a subscription requests that the
//publisher connect to us; the listener is told when the subscription is accepted or voided.

public class DataModelRemoteStreamSubscriptions implements IDataModelRemoteStreamSubscriptions {

    private static final String TAG = "DataModelRemoteStreamSubscriptions";
    private Listener _listener;
    private ISignalingStreamSubscriptions _signalingSubscription;

    private String _publisherId;
    private String _streamId;
    
    public DataModelRemoteStreamSubscriptions(IModelComponent parentComponent, String sessionId, String publisherId, String streamId, Listener listener) {
        _publisherId = publisherId;
        _streamId = streamId;
        _listener = listener;
        // The publisher and stream ids are kept here because the signaling callbacks carry only a
        // connection id and a stream type.
        _signalingSubscription = new FirebaseStreamSubscriptions(parentComponent.getSignalingComponent(), sessionId, publisherId, streamId, new RemoteStreamSubscriptionsSignalingListener());
    }

    @Override
    public void dispose() {
        //cancel the remote subscription
        _signalingSubscription.stopSignaling();
        // dispose both stops signaling and cancels; calling requestCancellation alone leaves
        // signaling running.
        _signalingSubscription.requestCancellation();
    }

    @Override
    public ISignalingComponent getSignalingComponent() {
        // This returns the signaling object itself, so callers can start or stop it directly.
        return _signalingSubscription;
    }

    @Override
    public void postSubscription(String subscriberId, IDataModelStream.Type streamType) {
        // The caller supplies subscriberId; this class neither generates nor stores it.
        _signalingSubscription.postLocalSubscription(subscriberId, streamType);
    }

    @Override
    public void requestCancellation() {
        _signalingSubscription.requestCancellation();
    }

    @Override
    public void startSignaling() {
    }
    
    
    //************************************  private classes  **********************************************

    private class RemoteStreamSubscriptionsSignalingListener implements ISignalingStreamSubscriptions.Listener
    {
        @Override
        public void onLocalSubscriptionAccepted(String connectionId, IDataModelStream.Type streamType)
        {
            // Adds the publisher and stream ids that the signaling callback lacks.
            _listener.onLocalSubscriptionAccepted(_publisherId, _streamId, connectionId, streamType);
        }

        @Override
        public void onLocalSubscriptionVoided()
        {
            _listener.onLocalSubscriptionVoided(_streamId);
        }

        @Override
        public void onRemoteSubscriptionAdded(String subscriptionId)
        {
            //not used for remote streams
        }

        @Override
        public void onRemoteSubscriptionVoided(String connectionId)
        {
            //not used for remote streams
        }
    }
}
