/*
 * Defines the session-level model: a listener for active-peer and shared-content changes, queries
 * for the current shared stream and document state, and a call that announces the local active
 * peer.
 */
package com.pelvaro.gotomeeting.free.datamodel.session;

import com.pelvaro.gotomeeting.free.datamodel.IModelComponent;

public interface IDataModelSession extends IModelComponent
{
    interface Listener
    {
        void onActivePeerAdded(String peerId);
        void onActivePeerRemoved(String peerId);

        void onDocumentSharingAdded();
        void onDocumentSharingRemoved();

        void onScreenSharingRemoved(String peerId, String streamId);
        void onScreenSharingAdded(String oldPeerId, String oldStreamId, String newPeerId, String newStreamId);
    }

    String getCurrentContentStreamId();

    boolean isDocumentSharing();

    void postActivePeerAndStartHeartbeat(String activePeerId);
}
