/*
 * Callback groups through which DataModel reports outward: the authentication result, loss and
 * recovery of an established connection, and remote media changes keyed by stream id.
 * onReconnectNeeded follows losing a connection and reconnect follows regaining it; the boolean
 * audio and video flags are true when enabled.
 */
package com.pelvaro.gotomeeting.free.datamodel;

import org.webrtc.PeerConnection;
import org.webrtc.VideoTrack;

public interface IDataModel {

    interface AuthenticationListener {

        void onAuthenticationSuccessful();

        void onAuthenticationFailed();
    }

    interface ConnectionListener {

        void onReconnectNeeded();

        void reconnect();
    }

    interface MediaListener {

        void updateRemoteStreamConnectionState(String streamId, PeerConnection.IceConnectionState connectionState);

        void addRemoteWebcamVideoTrack(String streamId, VideoTrack videoTrack, boolean audioStateEnabled, boolean videoStateEnabled);
        void updateRemoteStreamAudioState(String streamId, boolean audioStateEnabled);
        void updateRemoteStreamVideoState(String streamId, boolean videoStateEnabled);
        void removeRemoteWebcamVideoTrack(String streamId);

        void addRemoteScreensharingVideoTrack(String streamId, VideoTrack videoTrack);
        void removeRemoteScreensharingVideoTrack(String streamId);

        void addRemoteDocumentSharing();
        void removeRemoteDocumentSharing();
    }
}
