package com.pelvaro.gotomeeting.free.datamodel.subscription;

import com.pelvaro.gotomeeting.free.datamodel.IModelComponent;
import com.pelvaro.gotomeeting.free.datamodel.stream.IDataModelStream;

public interface IDataModelRemoteStreamSubscriptions extends IModelComponent {

    public static interface Listener
    {
        /**
         * Our subscription was accepted. connectionId names the connection set up for it, and the
         * two ids say which stream it is.
         */
        public void onLocalSubscriptionAccepted(String publisherId, String streamId, String connectionId, IDataModelStream.Type streamType);
        /**
         * Only the stream id is passed; no subscription id reaches this listener.
         */
        public void onLocalSubscriptionVoided(String streamId);
    }

    //posts a subscription for the stream, thereby requesting that the peer connect with us
    public void postSubscription(String subscriberId, IDataModelStream.Type streamType);

    //cancels the subscription for the stream
    public void requestCancellation();

}
