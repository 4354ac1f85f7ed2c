// Plain stand-in for the WebRTC media engine (org.webrtc): the served builds carry only native code.
package org.webrtc;

public class VideoSource {

    private final VideoCapturer _capturer;

    VideoSource(VideoCapturer capturer) {
        _capturer = capturer;
    }

    /** Stops capturing; the stand-in's capturer delivers no frames. */
    public void stop() {
    }
}
