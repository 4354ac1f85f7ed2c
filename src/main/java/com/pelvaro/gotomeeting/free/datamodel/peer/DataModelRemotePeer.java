/*
 * Mirrors one remote participant. Its FirebasePeer reports the connection, and once the peer is
 * connected it starts listening for streams. Each new stream id creates a DataModelRemoteStream,
 * which is stored by id and started. Stream start, end, audio and video events go to the outer
 * listener, and an ended stream is disposed and removed from the map. dispose() stops signaling
 * and disposes every stream still held.
 */
package com.pelvaro.gotomeeting.free.datamodel.peer;

import android.util.Log;

import com.pelvaro.gotomeeting.free.datamodel.IModelComponent;
import com.pelvaro.gotomeeting.free.datamodel.stream.DataModelRemoteStream;
import com.pelvaro.gotomeeting.free.datamodel.stream.IDataModelRemoteStream;
import com.pelvaro.gotomeeting.free.datamodel.stream.IDataModelStream;
import com.pelvaro.gotomeeting.free.signaling.ISignalingComponent;
import com.pelvaro.gotomeeting.free.signaling.ISignalingPeer;
import com.pelvaro.gotomeeting.free.signaling.firebase.FirebasePeer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DataModelRemotePeer implements IDataModelRemotePeer {

    private static final String TAG = "DataModelRemotePeer";

    private ISignalingPeer _signalingPeer;
    private String _peerId;
    private Listener _listener;
    /**
     * Keyed by stream id, with at most one stream per id. Entries are added in onStreamAdded and
     * removed in onStreamEnded.
     */
    private Map<String, IDataModelRemoteStream> _remoteStreams;

    private class RemotePeerSignalingListener implements ISignalingPeer.Listener {
        @Override
        public void onSuccessfullyPosted() {
        }

        @Override
        public void onPeerConnected() {
            // No streams are watched until the peer is reported connected.
            _signalingPeer.listenForStreams();
        }

        @Override
        public void onPeerDisconnected() {
        }

        @Override
        public void onStreamAdded(String streamId, IDataModelStream.Type type, IDataModelStream.StreamType streamType) {
            //Check if the stream is already added
            if (_remoteStreams.containsKey(streamId) == false) {
                // Each stream gets its own listener instance, but all of them share this peer's
                // map and outer listener. The stream is stored before startSignaling(), so its
                // events can find it in the map.
                IDataModelRemoteStream remoteStream = new DataModelRemoteStream(DataModelRemotePeer.this, streamId, type, streamType, new RemoteStreamListener());
                //Add stream to streams list
                _remoteStreams.put(streamId, remoteStream);
                //Start listening for this stream updates
                remoteStream.startSignaling();
            }
            else {
                // For a duplicate id, the existing stream is kept and the new report is ignored.
                Log.e(TAG, "Tried to add a stream which is already in the streams list");
            }
        }
    }

    private class RemoteStreamListener implements IDataModelRemoteStream.Listener {
        @Override
        public void onStreamStarted(String streamId, IDataModelStream.Type type) {
            // The peer id is added at this point. The stream itself reports only its own id and
            // type.
            _listener.onRemoteStreamStarted(_peerId, streamId, type);
        }

        @Override
        public void onStreamEnded(String streamId) {
            // The listener is told even for an id not in the map. In that case the lookup below
            // returns null and nothing is disposed.
            _listener.onRemoteStreamEnded(streamId);

            //Dispose remote stream
            IDataModelRemoteStream remoteStream = _remoteStreams.get(streamId);
            if (remoteStream != null) {
                remoteStream.dispose();
                _remoteStreams.remove(streamId);
            }
        }

        @Override
        public void onStreamAudioStateUpdated(String streamId, boolean audioEnabled) {
            _listener.onRemoteStreamAudioStateUpdated(streamId, audioEnabled);
        }

        @Override
        public void onStreamVideoStateUpdated(String streamId, boolean videoEnabled) {
            _listener.onRemoteStreamVideoStateUpdated(streamId, videoEnabled);
        }
    }

    public DataModelRemotePeer(IModelComponent parentModel, String meetingId, String peerId, Listener listener) {
        _peerId = peerId;
        _listener = listener;
        _remoteStreams = new HashMap<>();
        _signalingPeer = new FirebasePeer(parentModel.getSignalingComponent(), meetingId, peerId, new RemotePeerSignalingListener());
    }

    @Override
    public void startSignaling() {
        _signalingPeer.startSignaling();
    }

    @Override
    public void dispose() {
        _signalingPeer.stopSignaling();

        // Streams that ended were already disposed and removed, so each one left is disposed here
        // once.
        for (IDataModelRemoteStream remoteStream: _remoteStreams.values()) {
            remoteStream.dispose();
        }
    }

    @Override
    public ISignalingComponent getSignalingComponent() {
        return _signalingPeer;
    }

    @Override
    public Collection<IDataModelRemoteStream> getStreams() {
        // This is the HashMap's live values view, so callers see later additions and removals.
        return _remoteStreams.values();
    }

    @Override
    public IDataModelRemoteStream getStreamById(String streamId) {
        // Returns null for an id that was never added or has already ended.
        return _remoteStreams.get(streamId);
    }
}
