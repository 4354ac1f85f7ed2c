/*
 * Callbacks through which an inbound connection reports remote video tracks and ICE state. Track
 * additions carry the remote peer id and stream id, while removals and state updates carry only
 * the stream id.
 */
package com.pelvaro.gotomeeting.free.datamodel.connection;

import com.pelvaro.gotomeeting.free.datamodel.IModelComponent;

import org.webrtc.PeerConnection;
import org.webrtc.VideoTrack;

public interface IDataModelInboundConnection extends IModelComponent {
    interface Listener {
        void addRemoteWebcamVideoTrack(String peerId, String streamId, VideoTrack videoTrack);
        void addRemoteScreensharingVideoTrack(String peerId, String streamId, VideoTrack videoTrack);
        void removeRemoteWebcamVideoTrack(String streamId);
        void removeRemoteScreensharingVideoTrack(String streamId);
        void updateRemoteStreamConnectionState(String streamId, PeerConnection.IceConnectionState connectionState);
    }
}
