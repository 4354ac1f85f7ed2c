/*
 * Carries one incoming remote stream over WebRTC by joining an inbound RTCConnection to a
 * FirebaseConnection signaling channel, each given an inner listener that forwards events to the
 * other. Signaling delivers the remote offer SDP and ICE candidates to the RTC side, and the RTC
 * side sends its local SDP and candidates back through signaling. Once the remote SDP is set,
 * signaling starts listening for ICE. Video track and ICE state events go to the outer listener,
 * with the add and remove callbacks chosen by the stream type. Nothing is exchanged until
 * startSignaling(), and dispose() stops signaling before disposing the RTC connection.
 */
package com.pelvaro.gotomeeting.free.datamodel.connection;

import android.util.Log;

import com.pelvaro.gotomeeting.free.datamodel.IModelComponent;
import com.pelvaro.gotomeeting.free.datamodel.stream.IDataModelStream;
import com.pelvaro.gotomeeting.free.signaling.ISignalingComponent;
import com.pelvaro.gotomeeting.free.signaling.ISignalingConnection;
import com.pelvaro.gotomeeting.free.signaling.firebase.FirebaseConnection;
import com.pelvaro.gotomeeting.free.webrtc.IRTCConnection;
import com.pelvaro.gotomeeting.free.webrtc.RTCConnection;
import com.pelvaro.gotomeeting.free.webrtc.RTCController;

import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.VideoTrack;

public class DataModelInboundConnection implements IDataModelInboundConnection {

    private static final String TAG = "DataModelInboundConnection";

    private IRTCConnection _rtcConnection;
    private ISignalingConnection _signalingConnection;
    private Listener _listener;
    /**
     * Picks the webcam or screen-sharing listener callbacks, so the same connection code serves
     * both kinds of stream.
     */
    private IDataModelStream.Type _type;
    private String _streamId; //This could be webcam or screensharing stream id
    /**
     * Only the track-added callbacks carry this id. Removals and state updates report only
     * _streamId.
     */
    private String _remotePeerId; //The peer id that sent me the stream

    private class SignalingConnectionListener implements ISignalingConnection.Listener{
        @Override
        public void onRemoteSdpReceived(String remoteSdp) {
            // This side receives the stream, so the remote SDP is always handled as an offer.
            _rtcConnection.onOfferSDPReceived(remoteSdp);
        }

        @Override
        public void onLocalSdpPosted(String connectionId) {

        }

        @Override
        public void onRemoteIceCandidateReceived(JSONObject candidate) {
            _rtcConnection.onICECandidateReceived(candidate);
        }

    }

    private class RTCConnectionListener implements IRTCConnection.Listener {

        @Override
        public void onRemoteSdpSuccessfullySet() {
            // Remote candidates are only fed in after the remote description exists, because
            // WebRTC needs it before it accepts candidates.
            _signalingConnection.startListeningForICE();
        }

        @Override
        public void onRemoteVideoTrackAdded(VideoTrack videoTrack) {
            // With a null listener the track is dropped, but state changes still reach signaling.
            if(_listener != null) {
                // For example, type WEBCAM calls addRemoteWebcamVideoTrack(_remotePeerId,
                // _streamId, track). Any other type is only logged.
                switch (_type){
                    case WEBCAM:
                        _listener.addRemoteWebcamVideoTrack(_remotePeerId, _streamId, videoTrack);
                        break;
                    case SCREEN_SHARING:
                        _listener.addRemoteScreensharingVideoTrack(_remotePeerId, _streamId, videoTrack);
                        break;
                    default:
                        Log.e(TAG, "Invalid _type in onRemoteVideoTrackAdded");
                        break;
                }
            }

        }

        @Override
        public void onRemoteVideoTrackRemoved() {
            if(_listener != null) {
                switch (_type){
                    case WEBCAM:
                        _listener.removeRemoteWebcamVideoTrack(_streamId);
                        break;
                    case SCREEN_SHARING:
                        _listener.removeRemoteScreensharingVideoTrack(_streamId);
                        break;
                }
            }

        }

        @Override
        public void updateConnectionState(PeerConnection.IceConnectionState connectionState) {
            if(_listener != null) {
                // The listener is keyed by stream id, not by connection id.
                _listener.updateRemoteStreamConnectionState(_streamId, connectionState);
            }
            // This runs whether or not a listener is set.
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
        // The order is the reverse of setup. Signaling, which feeds SDP and candidates into the
        // RTC connection, is shut off first.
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
     * connectionId keys the signaling channel, while remoteStreamId is the id reported to the
     * listener. Nothing is exchanged until startSignaling().
     */
    public DataModelInboundConnection(IModelComponent modelComponent, String sessionId, String connectionId, String remoteStreamId, String localPeerId, String remotePeerId, RTCController rtcController, final Listener listener, IDataModelStream.Type type){
        _streamId = remoteStreamId;
        _remotePeerId = remotePeerId;
        _listener = listener;
        _type = type;

        // Each listener reads the other field only when a callback runs, so both fields must be
        // assigned before signaling starts.
        _rtcConnection = new RTCConnection(rtcController, new RTCConnectionListener(), ISignalingConnection.ConnectionType.INBOUND);
        _signalingConnection = new FirebaseConnection(modelComponent.getSignalingComponent(), sessionId, connectionId, localPeerId, new SignalingConnectionListener(), ISignalingConnection.ConnectionType.INBOUND);
    }

}
