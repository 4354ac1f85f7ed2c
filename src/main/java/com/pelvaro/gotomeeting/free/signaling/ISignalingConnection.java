/*
 * Signaling contract for a single peer connection. The implementation posts our SDP, ICE
 * candidates and connection state, and reports the remote SDP and ICE candidates. ConnectionType
 * decides whether we act as offerer or answerer.
 */
package com.pelvaro.gotomeeting.free.signaling;

import org.json.JSONObject;
import org.webrtc.PeerConnection;

//TODO: rename "ISignalingPeerConnection"? since "ISignalingConnection" applies to all connections, localstreamsubscription included
public interface ISignalingConnection extends ISignalingComponent {


    /**
     * onLocalSdpPosted fires after our SDP write succeeds. The remote callbacks carry the other
     * side's SDP text and each of its ICE candidates as JSON.
     */
    static interface Listener {
        public void onLocalSdpPosted(String connectionId);
        public void onRemoteSdpReceived(String remoteSdp);
        public void onRemoteIceCandidateReceived(JSONObject jsonIce);
    }

    public void postLocalIceCandidate(JSONObject candidate);
    public void updateConnectionState(PeerConnection.IceConnectionState state);
    public void postLocalSdp(String sdp);
    public void startListeningForICE();

    /**
     * Each constant's lowercase string is the value written to the shared state field, so toString
     * must keep returning these exact strings.
     */
    public static enum ConnectionState {
        PENDING("pending"),
        NEGOTIATING("negotiating"),
        ESTABLISHED("established"),
        CONNECTING("connecting"),
        FLOWING("flowing"),
        INTERRUPTED("interrupted"),
        CLOSED("closed"),
        FAILED("failed");

        private String _name;

        private ConnectionState(String name)
        {
            _name = name;
        }

        public String toString() {
            return _name;
        }
    }

    //Outbound: our user is the offerer
    //Inbound: our user is the answerer
    public static enum ConnectionType {
        INBOUND,
        OUTBOUND
    }

}
