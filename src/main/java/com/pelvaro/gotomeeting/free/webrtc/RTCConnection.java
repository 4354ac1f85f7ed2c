/*
 * Runs one WebRTC peer connection through the SDP offer/answer exchange and ICE, relaying
 * signalling through IRTCConnection.Listener. An OUTBOUND connection adds the controller's shared
 * local stream and creates an offer at construction. An INBOUND one waits for onOfferSDPReceived,
 * sets the remote offer and then creates an answer. Each local SDP observer sets the created
 * description as local and, once that succeeds, sends it to the listener. Remote media comes in
 * through onAddStream, and dispose undoes the setup for its direction before disposing the
 * PeerConnection.
 */
package com.pelvaro.gotomeeting.free.webrtc;

import android.util.Log;

import com.pelvaro.gotomeeting.free.signaling.ISignalingConnection;
import com.pelvaro.gotomeeting.free.webrtc.util.ICEConversionUtil;

import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

public class RTCConnection implements IRTCConnection, PeerConnection.Observer
{
	private static final String TAG = "RTCConnection";

	/**
	 * The direction is fixed at construction; it decides whether this side offers and what dispose
	 * tears down.
	 */
	private ISignalingConnection.ConnectionType _connectionType;
	private IRTCConnection.Listener _listener;
	private PeerConnection _peerConnection;
	private RTCController _rtcController;
	private VideoTrack _remoteVideoTrack;
    
    // ctor
	public RTCConnection(RTCController rtcController, IRTCConnection.Listener listener, ISignalingConnection.ConnectionType type)
	{
		_rtcController = rtcController;
		_connectionType = type;
		_listener = listener;
		// This object is registered as the observer, so PeerConnection callbacks come back to the
		// overrides below.
		_peerConnection = _rtcController.createPeerConnection(this);
        
        // outbound->we offer
		if(_connectionType == ISignalingConnection.ConnectionType.OUTBOUND) {
			// Offer creation starts before the constructor returns, so the listener must already
			// be able to send SDP and candidates.
			createOffer();
		}
	}

    // create an answer in response to an offer
	private void createAnswer()
    {
		MediaConstraints constraints = new MediaConstraints();
		// These constraints ask that the answer receive both audio and video.
		constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
		constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
		if(_peerConnection != null) {
			// The result goes to _answerSdpObserver, which sets it as the local description and
			// then sends it.
			_peerConnection.createAnswer(_answerSdpObserver, constraints);
		}
	}

    // create an offer to be sent over the signaling connection
	private void createOffer()
    {
        // set constraints
		MediaConstraints constraints = new MediaConstraints();
		constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToSendAudio", "true"));
		constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToSendVideo", "true"));

        // add local stream
		MediaStream localMediaStream = _rtcController.getLocalMediaStream();
		// If the controller's stream has not been built yet, no stream is added and no offer is
		// created.
		if(localMediaStream != null && _peerConnection != null) {
			_peerConnection.addStream(localMediaStream);
            
            // create offer
			_peerConnection.createOffer(_offerSdpObserver, constraints);
		}
	}

	@Override
	public synchronized void dispose() // close connection
    {
		// INBOUND reports the remote track as gone. OUTBOUND detaches the shared local stream,
		// which RTCController still owns, before the peer connection is disposed.
		if (_connectionType == ISignalingConnection.ConnectionType.INBOUND)
        {
			if (_listener != null)
            {
				_listener.onRemoteVideoTrackRemoved();
				_remoteVideoTrack = null;
			}
		}
        else if (_connectionType == ISignalingConnection.ConnectionType.OUTBOUND)
        {
			MediaStream localMediaStream = _rtcController.getLocalMediaStream();
			if (localMediaStream != null && _peerConnection != null) {
				_peerConnection.removeStream(localMediaStream);
			}
		}

		// After this, the null checks in the signalling methods turn late calls into no-ops.
		if (_peerConnection != null) {
			_peerConnection.dispose();
			_peerConnection = null;
		}
	}

	@Override
	public void onAddStream(MediaStream stream)
	{
		// Only the first video track is kept. A stream with no video still reports the previously
		// stored track, which may be null.
		if (stream.videoTracks.size() > 0) {
			_remoteVideoTrack = stream.videoTracks.getFirst();
		}
		
		_listener.onRemoteVideoTrackAdded(_remoteVideoTrack);
	}

	@Override
	public void onAnswerSDPReceived(String description)
	{
		if (_peerConnection != null) {
			_peerConnection.setRemoteDescription(_remoteSdpObserver, new SessionDescription(SessionDescription.Type.ANSWER, description));
		}
	}

	@Override
	public void onDataChannel(DataChannel dc)
	{
		Log.d(TAG, "onDataChannel");
	}

	@Override
	public void onICECandidateReceived(JSONObject jsonObj)
	{
		if (_peerConnection != null)
        {
			IceCandidate iceCandidate = ICEConversionUtil.JSONIceToRtcIce(jsonObj);
			// The candidate arrives as JSON from signalling and is converted to the WebRTC form
			// before being added.
			_peerConnection.addIceCandidate(iceCandidate);
		}
	}

	@Override
	public void onIceCandidate(IceCandidate iceCandidate)
    {
		Log.d(TAG, "onIceCandidate");
        
		// Each locally gathered candidate is converted to JSON and handed to the listener to send.
		_listener.sendICECandidate(ICEConversionUtil.RtcIceToJSONIce(iceCandidate));
	}

	@Override
	public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState)
    {
		Log.d(TAG, "onIceConnectionChange: " + iceConnectionState.name());
        
		if (_listener != null) {
			_listener.updateConnectionState(iceConnectionState);
		}
	}

	@Override
	public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState)
    {
		Log.d(TAG, "onIceGatheringChange: " + iceGatheringState.name());
	}

	@Override
	public void onOfferSDPReceived(String description)
    {
        // add received offer as remote description
		if (_peerConnection != null)
        {
			// createAnswer is issued right after this, not from the remote observer's success
			// callback.
			_peerConnection.setRemoteDescription(_remoteSdpObserver, new SessionDescription(SessionDescription.Type.OFFER, description));
            
            // create answer
			createAnswer();
		}
	}

	@Override
	public void onRemoveStream(MediaStream mediaStream)
	{
		Log.d(TAG, "onRemoveStream");
	}

	@Override
	public void onRenegotiationNeeded()
    {
		Log.d(TAG, "onRenegotiationNeeded");
	}

	@Override
	public void onSignalingChange(PeerConnection.SignalingState signalingState)
    {
		Log.d(TAG, "onSignalingChange: " + signalingState.name());
	}

	/**
	 * The observer passes itself to setLocalDescription, so its own onSetSuccess fires after the
	 * offer is set and sends it; failures are only logged.
	 */
	private SdpObserver _offerSdpObserver = new SdpObserver()
    {
		@Override
		public void onCreateFailure(String error)
        {
			Log.d(TAG, "Offer SDP Observer :: onCreateFailure");
		}

		@Override
		public void onCreateSuccess(SessionDescription sdp)
        {
			Log.d(TAG, "Offer SDP Observer :: onCreateSuccess");
            
            // set local description
			if (_peerConnection != null) {
				_peerConnection.setLocalDescription(this, sdp);
			}
		}

		@Override
		public void onSetFailure(String error)
        {
			Log.d(TAG, "Offer SDP Observer :: onSetFailure");
		}

		@Override
		public void onSetSuccess()
        {
			Log.d(TAG, "Offer SDP Observer :: onSetSuccess");
            
            // send our SDP
			if (_peerConnection != null) {
				// What is sent is the description as held by the peer connection after setting.
				_listener.sendLocalSDP(_peerConnection.getLocalDescription().description);
			}
		}	
	};

	/**
	 * This follows the same create, set and send flow as the offer observer, but for answers.
	 */
	private SdpObserver _answerSdpObserver = new SdpObserver()
    {
		@Override
		public void onCreateFailure(String error)
        {
			Log.d(TAG, "Answer SDP Observer :: onCreateFailure" + error);
		}

		@Override
		public void onCreateSuccess(SessionDescription sdp)
        {
			Log.d(TAG, "Answer SDP Observer :: onCreateSuccess");
            
            // set local description
			if (_peerConnection != null) {
				_peerConnection.setLocalDescription(this, sdp);
			}
		}

		@Override
		public void onSetFailure(String error)
        {
			Log.d(TAG, "Answer SDP Observer :: onSetFailure");
		}

		@Override
		public void onSetSuccess()
        {
			Log.d(TAG, "Answer SDP Observer :: onSetSuccess");
            
            // send our SDP
			if (_peerConnection != null) {
				_listener.sendLocalSDP(_peerConnection.getLocalDescription().description);
			}
		}
	};

	/**
	 * Used only for setRemoteDescription, so only the set callbacks are expected here.
	 */
	private SdpObserver _remoteSdpObserver = new SdpObserver()
    {
		@Override
		public void onCreateFailure(String error)
        {
			Log.d(TAG, "Remote SDP Observer :: onCreateFailure");
		}

		@Override
		public void onCreateSuccess(SessionDescription sdp)
        {
			Log.d(TAG, "Remote SDP Observer :: onCreateSuccess");
		}

		@Override
		public void onSetFailure(String error)
        {
			Log.d(TAG, "Remote SDP Observer :: onSetFailure");
		}

		@Override
		public void onSetSuccess()
        {
			Log.d(TAG, "Remote SDP Observer :: onSetSuccess");
			// This fires for remote offers and remote answers alike.
			_listener.onRemoteSdpSuccessfullySet();
		}
	};
}
