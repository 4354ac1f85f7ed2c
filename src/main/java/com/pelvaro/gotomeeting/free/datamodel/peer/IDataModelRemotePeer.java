/*
 * Contract for a remote participant. The listener learns when its streams start or end, and when
 * their audio or video is toggled. Only a start carries the peer id. Current streams can be listed
 * or looked up by stream id.
 */
package com.pelvaro.gotomeeting.free.datamodel.peer;

import com.pelvaro.gotomeeting.free.datamodel.IModelComponent;
import com.pelvaro.gotomeeting.free.datamodel.stream.IDataModelRemoteStream;
import com.pelvaro.gotomeeting.free.datamodel.stream.IDataModelStream;

import java.util.Collection;

public interface IDataModelRemotePeer extends IModelComponent {

    public interface Listener {
        public void onRemoteStreamStarted(String peerId, String streamId, IDataModelStream.Type streamType);
        public void onRemoteStreamEnded(String streamId);
        public void onRemoteStreamAudioStateUpdated(String streamId, boolean audioEnabled);
        public void onRemoteStreamVideoStateUpdated(String streamId, boolean videoEnabled);
    }

    Collection<IDataModelRemoteStream> getStreams();
    IDataModelRemoteStream getStreamById(String streamId);
}
