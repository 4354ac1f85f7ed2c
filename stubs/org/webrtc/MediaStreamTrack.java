// Plain stand-in for the WebRTC media engine (org.webrtc): the served builds carry only native code.
// A track exists as an object with an id and an enabled flag; no media flows.
package org.webrtc;

public class MediaStreamTrack {

    private final String _id;
    private boolean _enabled = true;
    private boolean _disposed;

    MediaStreamTrack(String id) {
        _id = id;
    }

    public String id() {
        return _id;
    }

    public boolean enabled() {
        return _enabled;
    }

    /** Returns false once the track is disposed. */
    public boolean setEnabled(boolean enable) {
        if (_disposed) {
            return false;
        }
        _enabled = enable;
        return true;
    }

    public void dispose() {
        _disposed = true;
    }
}
