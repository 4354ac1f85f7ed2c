/*
 * Represents this device's own peer. It owns a FirebasePeer for signaling and one webcam local
 * stream, whose id is a random UUID. The caller calls startSignaling(), then postLocalPeer(). When
 * signaling reports a successful post, the listener is told and the webcam stream is started,
 * posted and announced. dispose() stops signaling, disposes the stream, and then posts that the
 * peer left.
 */
package com.pelvaro.gotomeeting.free.datamodel.peer;

import com.pelvaro.gotomeeting.free.datamodel.IModelComponent;
import com.pelvaro.gotomeeting.free.datamodel.stream.DataModelLocalStream;
import com.pelvaro.gotomeeting.free.datamodel.stream.IDataModelLocalStream;
import com.pelvaro.gotomeeting.free.datamodel.stream.IDataModelStream;
import com.pelvaro.gotomeeting.free.signaling.ISignalingPeer;
import com.pelvaro.gotomeeting.free.signaling.firebase.FirebasePeer;

import java.util.UUID;

public class DataModelLocalPeer implements IDataModelLocalPeer {

    private static final String TAG = "DataModelLocalPeer";

    private ISignalingPeer _signalingPeer;
    private IDataModelLocalStream _localStream;
    private String _peerId;
    private Listener _listener;

    private class LocalPeerSignalingListener implements ISignalingPeer.Listener {
        @Override
        public void onSuccessfullyPosted() {
            // This fires before postLocalWebcamStream(), so onLocalPeerPosted always comes before
            // onLocalStreamAdded.
            _listener.onLocalPeerPosted();
            postLocalWebcamStream();
        }

        @Override
        public void onPeerConnected() {

        }

        @Override
        public void onPeerDisconnected() {

        }

        @Override
        public void onStreamAdded(String streamId, IDataModelStream.Type type, IDataModelStream.StreamType streamType) {

        }
    }

    public DataModelLocalPeer(IModelComponent parentModel, String meetingId, String peerId, Listener listener) {
        _peerId = peerId;
        _listener = listener;
        _signalingPeer = new FirebasePeer(parentModel.getSignalingComponent(), meetingId, _peerId, new LocalPeerSignalingListener());
        // The stream is created here with this peer as its parent model. It is not signaled until
        // the peer post succeeds.
        _localStream = new DataModelLocalStream(this, UUID.randomUUID().toString(), IDataModelStream.Type.WEBCAM);
    }

    @Override
    public void postLocalPeer() {
        _signalingPeer.postLocalPeer();
    }

    @Override
    public void startSignaling() {
        _signalingPeer.startSignaling();
    }

    @Override
    public void dispose() {
        _signalingPeer.stopSignaling();

        if(_localStream != null) {
            _localStream.dispose();
        }

        // The leave notice is posted last, after the stream is gone.
        _signalingPeer.postLocalPeerLeft();
    }

    @Override
    public ISignalingPeer getSignalingComponent() {
        return _signalingPeer;
    }

    private void postLocalWebcamStream(){
        // The stream follows the same order as the peer: start signaling, then post.
        _localStream.startSignaling();
        _localStream.postLocalStream();

        // This is reported right after the post is requested, without waiting for a success
        // callback.
        _listener.onLocalStreamAdded(_peerId, _localStream.getStreamId(), _localStream.getType());
    }

    @Override
    public IDataModelLocalStream getLocalStream() {
        return _localStream;
    }

    @Override
    public String getPeerId() {
        return _peerId;
    }

}
