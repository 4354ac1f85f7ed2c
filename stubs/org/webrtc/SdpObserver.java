// Plain stand-in for the WebRTC media engine (org.webrtc): the served builds carry only native code.
package org.webrtc;

public interface SdpObserver {

    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
