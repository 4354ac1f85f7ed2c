/*
 * Mirrors a stream published by another participant. A FirebaseStream keyed by the stream's id
 * feeds the inner listener, which caches audio and video state and forwards each event, tagged
 * with the stream id, to the IDataModelRemoteStream.Listener. Type and stream type are fixed at
 * construction, and the cached flags read as enabled until the first update arrives. Unlike the
 * local stream, dispose only stops signaling and posts nothing.
 */
package com.pelvaro.gotomeeting.free.datamodel.stream;

import com.pelvaro.gotomeeting.free.datamodel.IModelComponent;
import com.pelvaro.gotomeeting.free.signaling.ISignalingComponent;
import com.pelvaro.gotomeeting.free.signaling.ISignalingStream;
import com.pelvaro.gotomeeting.free.signaling.firebase.FirebaseStream;

public class DataModelRemoteStream implements IDataModelRemoteStream
{
    private static final String TAG = "DataModelRemoteStream";

    public static final boolean AUDIO_ENABLED_DEFAULT = true;
    public static final boolean VIDEO_ENABLED_DEFAULT = true;

    private String _streamId;
    private StreamType _streamType;
    private Type _type;

    // Internal state based on signaling updates
    private Boolean _videoEnabled;
    private Boolean _audioEnabled;

    private IDataModelRemoteStream.Listener _listener;

    private ISignalingStream _signalingStream;

    public DataModelRemoteStream(IModelComponent parent, String streamId, Type type, StreamType streamType,
                                 IDataModelRemoteStream.Listener listener)
    {
        _audioEnabled = AUDIO_ENABLED_DEFAULT;
        _videoEnabled = VIDEO_ENABLED_DEFAULT;
        _streamId = streamId;
        _type = type;
        _streamType = streamType;
        _listener = listener;
        _signalingStream = new FirebaseStream(parent.getSignalingComponent(), streamId, new RemoteStreamSignalingListener());
    }

    public void dispose()
    {
        if (_signalingStream != null)
        {
            _signalingStream.stopSignaling();
        }
    }

    public boolean getAudioStateEnabled()
    {
        // The Boolean is only ever assigned from boolean values, so unboxing here cannot meet
        // null.
        return _audioEnabled;
    }

    public ISignalingComponent getSignalingComponent()
    {
        return _signalingStream;
    }

    public String getStreamId()
    {
        return _streamId;
    }

    public StreamType getStreamType()
    {
        return _streamType;
    }

    public Type getType()
    {
        return _type;
    }

    public boolean getVideoStateEnabled()
    {
        return _videoEnabled;
    }

    public void startSignaling()
    {
        _signalingStream.startSignaling();
    }

    private class RemoteStreamSignalingListener implements ISignalingStream.Listener
    {
        public void onAudioStateUpdated(boolean enabled)
        {
            // The cache is updated before the callback, so a listener that reads
            // getAudioStateEnabled sees the new value.
            _audioEnabled = enabled;
            _listener.onStreamAudioStateUpdated(_streamId, enabled);
        }

        public void onStreamEnded()
        {
            _listener.onStreamEnded(_streamId);
        }

        public void onStreamStarted()
        {
            // Reports the type given at construction; nothing in the signaling event changes it.
            _listener.onStreamStarted(_streamId, _type);
        }

        public void onVideoStateUpdated(boolean enabled)
        {
            // The same ordering as for audio applies, so getVideoStateEnabled already returns the
            // new value inside the callback.
            _videoEnabled = enabled;
            _listener.onStreamVideoStateUpdated(_streamId, enabled);
        }
    }
}
