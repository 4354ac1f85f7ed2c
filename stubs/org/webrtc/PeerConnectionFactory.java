// Plain stand-in for the WebRTC media engine (org.webrtc): the served builds carry only native code.
// Makes the stand-in's streams, tracks and peer connections; no device is opened and no media flows.
package org.webrtc;

import java.util.List;

public class PeerConnectionFactory {

    public PeerConnectionFactory() {
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(VideoCapturer capturer, MediaConstraints constraints) {
        if (capturer == null) {
            throw new IllegalArgumentException("No video capturer");
        }
        return new VideoSource(capturer);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id);
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, MediaConstraints constraints,
                                               PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public void dispose() {
    }
}
