// Plain stand-in for the WebRTC media engine (org.webrtc): the served builds carry only native code.
package org.webrtc;

public class AudioSource {
    public void dispose() {
    }
}
