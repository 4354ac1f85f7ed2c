/*
 * Callback contracts between stream subscription handling and its owner. The owner builds a
 * connection for each new subscriber and reports its id back through the supplied
 * OutboundConnectionCreationListener.
 */
package com.pelvaro.gotomeeting.free.datamodel.subscription;

import com.pelvaro.gotomeeting.free.datamodel.IModelComponent;

public interface IDataModelLocalStreamSubscriptions extends IModelComponent {

    public static interface Listener
    {
        public void onRemoteSubscriptionAdded(String streamId, OutboundConnectionCreationListener listener);
        public void onRemoteSubscriptionVoided(String connectionId);
    }

    /**
     * One instance per pending subscription; calling it completes that subscription's acceptance.
     */
    public static interface OutboundConnectionCreationListener
    {
        public void onOutboundConnectionCreated(String connectionId);
    }

}
