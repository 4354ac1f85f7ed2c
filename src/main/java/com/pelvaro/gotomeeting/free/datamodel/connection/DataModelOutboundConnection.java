/*
 * Sends one local stream to a remote peer through an outbound RTCConnection and a
 * FirebaseConnection, wired the same way as the inbound connection. The remote SDP is handled as
 * an answer, and video-track events are ignored because nothing is received. When signaling
 * reports that the local SDP was posted, the connection id it returns goes to the creation
 * listener. The caller constructs the connection, then calls startSignaling(), and dispose() stops
 * signaling before disposing the RTC connection.
 */
package com.pelvaro.gotomeeting.free.datamodel.connection;

import com.pelvaro.gotomeeting.free.datamodel.IModelComponent;
import com.pelvaro.gotomeeting.free.datamodel.subscription.IDataModelLocalStreamSubscriptions;
import com.pelvaro.gotomeeting.free.signaling.ISignalingComponent;
import com.pelvaro.gotomeeting.free.signaling.ISignalingConnection;
import com.pelvaro.gotomeeting.free.signaling.firebase.FirebaseConnection;
import com.pelvaro.gotomeeting.free.webrtc.IRTCConnection;
import com.pelvaro.gotomeeting.free.webrtc.RTCConnection;
import com.pelvaro.gotomeeting.free.webrtc.RTCController;

import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.VideoTrack;

public class DataModelOutboundConnection implements IDataModelOutboundConnection {

    private static final String TAG = "DataModelOutboundConnection";

    private IRTCConnection _rtcConnection;
    private ISignalingConnection _signalingConnection;
    /**
     * Called once the local SDP has been posted. It is not null-checked, so it must be non-null.
     */
    private IDataModelLocalStreamSubscriptions.OutboundConnectionCreationListener _outboundConnectionCreationListener;

    private class SignalingConnectionListener implements ISignalingConnection.Listener{
        @Override
        public void onRemoteSdpReceived(String remoteSdp) {
            // This side sent the offer, so the remote SDP is its answer.
            _rtcConnection.onAnswerSDPReceived(remoteSdp);
        }

        @Override
        public void onLocalSdpPosted(String connectionId) {
            // The id reported by signaling is handed on here. It announces that the outbound
            // connection now exists.
            _outboundConnectionCreationListener.onOutboundConnectionCreated(connectionId);
        }

        @Override
        public void onRemoteIceCandidateReceived(JSONObject candidate) {
            _rtcConnection.onICECandidateReceived(candidate);
        }
    }

    private class RTCConnectionListener implements IRTCConnection.Listener {

        @Override
        public void onRemoteSdpSuccessfullySet() {
            // As with the inbound side, candidate exchange waits until the remote description is
            // set.
            _signalingConnection.startListeningForICE();
        }

        @Override
        public void onRemoteVideoTrackAdded(VideoTrack videoTrack) {
            // Nothing to do here
        }

        @Override
        public void onRemoteVideoTrackRemoved() {
            // Nothing to do here
        }

        @Override
        public void updateConnectionState(PeerConnection.IceConnectionState connectionState) {
            // There is no outer listener here, so the ICE state only goes to signaling.
            _signalingConnection.updateConnectionState(connectionState);
        }

        @Override
        public void sendLocalSDP(String localSDP) {
            _signalingConnection.postLocalSdp(localSDP);
        }

        @Override
        public void sendICECandidate(JSONObject iceCandidate) {
            _signalingConnection.postLocalIceCandidate(iceCandidate);
        }
    }

    @Override
    public void dispose() {
        _signalingConnection.stopSignaling();
        _rtcConnection.dispose();
    }

    @Override
    public ISignalingComponent getSignalingComponent() {
        return _signalingConnection;
    }

    @Override
    public void startSignaling() {
        _signalingConnection.startSignaling();
    }

    /**
     * The RTC connection is built before the signaling connection, and both listeners use the
     * fields only when a callback runs.
     */
    public DataModelOutboundConnection(IModelComponent modelComponent, String sessionId, String connectionId, String localStreamId, String localPeerId, IDataModelLocalStreamSubscriptions.OutboundConnectionCreationListener outboundConnectionCreationListener, RTCController rtcController){
        _outboundConnectionCreationListener = outboundConnectionCreationListener;
        _rtcConnection = new RTCConnection(rtcController, new RTCConnectionListener(), ISignalingConnection.ConnectionType.OUTBOUND);
        _signalingConnection = new FirebaseConnection(modelComponent.getSignalingComponent(), sessionId, connectionId, localPeerId, new SignalingConnectionListener(), ISignalingConnection.ConnectionType.OUTBOUND);
    }

}
