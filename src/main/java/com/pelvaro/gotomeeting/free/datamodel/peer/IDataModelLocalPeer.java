/*
 * Contract for the local peer: post it, and read its stream and peer id. The listener learns when
 * the peer is posted and when a stream is added or removed, with peer and stream ids.
 */
package com.pelvaro.gotomeeting.free.datamodel.peer;

import com.pelvaro.gotomeeting.free.datamodel.IModelComponent;
import com.pelvaro.gotomeeting.free.datamodel.stream.IDataModelLocalStream;
import com.pelvaro.gotomeeting.free.datamodel.stream.IDataModelStream;

public interface IDataModelLocalPeer extends IModelComponent {

    public interface Listener {
        public void onLocalPeerPosted();
        public void onLocalStreamAdded(String peerId, String streamId, IDataModelStream.Type streamType);
        public void onLocalStreamRemoved(String peerId, String streamId);
    }

    void postLocalPeer();
    IDataModelLocalStream getLocalStream();
    String getPeerId();
}
