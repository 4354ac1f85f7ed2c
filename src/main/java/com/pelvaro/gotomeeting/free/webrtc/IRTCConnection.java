/*
 * This contract connects a peer connection to its owner. The owner passes in remote SDP and ICE
 * candidates from signalling, and the Listener gets local SDP and candidates to send, remote track
 * changes and ICE state.
 */
package com.pelvaro.gotomeeting.free.webrtc;

import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.VideoTrack;

public interface IRTCConnection {

	public static interface Listener
	{
		void onRemoteSdpSuccessfullySet();

		void onRemoteVideoTrackAdded(VideoTrack remoteVideoTrack);

		void onRemoteVideoTrackRemoved();
		
		void sendICECandidate(JSONObject iceJSON);

		void sendLocalSDP(String description);

		void updateConnectionState(PeerConnection.IceConnectionState state);
	}
    
    public void dispose();

	void onAnswerSDPReceived(String description);

	void onICECandidateReceived(JSONObject jsonObj);

	void onOfferSDPReceived(String description);
}
