package com.pelvaro.gotomeeting.free.signaling;

import com.pelvaro.gotomeeting.free.datamodel.stream.IDataModelStream;

public interface ISignalingStreamSubscriptions extends ISignalingComponent {

    public interface Listener {

        //Note any "Remote" method implies something to do with subscribers to this stream who are not us, as opposed to "local" which are our subscriptions
        public void onRemoteSubscriptionAdded(String subscriptionId);
        public void onRemoteSubscriptionVoided(String connectionId);

        //Note any "Local" method implies something to do with our own subscription to a remote publisher's stream
        public void onLocalSubscriptionAccepted(String connectionId, IDataModelStream.Type streamType);
        public void onLocalSubscriptionVoided();
    }

    /**
     * toString gives the lowercase stored value, e.g. ACCEPTED gives "accepted".
     */
    public static enum SharedStreamSubscriptionState {

        UNAVAILABLE("unavailable"),
        PENDING("pending"),
        ACKNOWLEDGED("acknowledged"),
        DENIED("denied"),
        ACCEPTED("accepted"),
        CONNECTED("connected"),
        CANCELLED("cancelled"),
        REVOKED("revoked"),
        FAILED("failed");

        private String _name;

        private SharedStreamSubscriptionState(String name){
            _name = name;
        }

        public String toString() {
            return _name;
        }
    }

    /**
     * Publisher side: DataModelLocalStreamSubscriptions calls this to watch for remote
     * subscribers.
     */
    public void setupRemoteSubscriberListener();
    /**
     * Subscriber side: posts our own subscription with the stream type we want.
     */
    public void postLocalSubscription(String subscriberId, IDataModelStream.Type type);
    public void requestCancellation();
    /**
     * connectionId is the outbound connection created for that subscriber.
     */
    public void acceptSubscription(String subscriptionId, String connectionId);
    /**
     * Revokes every remote subscriber at once; the publisher side calls it on dispose.
     */
    public void revokeAllSubscriptions();
}
