/*
 * Represents the local user's published stream by wrapping a FirebaseStream keyed by the local
 * stream id. It caches the audio, video and stream-type values sent through that stream.
 * setAudioState and setVideoState update the cache and post a single change, while postLocalStream
 * posts the full record. Signaling echoes of audio or video state overwrite the cache. dispose
 * stops signaling and then posts that the stream ended.
 */
package com.pelvaro.gotomeeting.free.datamodel.stream;

import com.pelvaro.gotomeeting.free.datamodel.IModelComponent;
import com.pelvaro.gotomeeting.free.signaling.ISignalingComponent;
import com.pelvaro.gotomeeting.free.signaling.ISignalingStream;
import com.pelvaro.gotomeeting.free.signaling.firebase.FirebaseStream;

public class DataModelLocalStream implements IDataModelLocalStream
{
    private static final String TAG = "DataModelLocalStream";

    /**
     * New local streams start with audio and video on and the VIDEO stream type.
     */
    private static final boolean AUDIO_ENABLED_DEFAULT = true;
    private static final boolean VIDEO_ENABLED_DEFAULT = true;
    private static final StreamType STREAM_TYPE_DEFAULT = StreamType.VIDEO;

    private String _streamId;
    private Type _type;
    private StreamType _streamType;

    // Internal state based on signaling updates
    private Boolean _videoEnabled;
    private Boolean _audioEnabled;

    private ISignalingStream _signalingStream;

    public DataModelLocalStream(IModelComponent parent, String localStreamId, Type type)
    {
        _streamId = localStreamId;
        _type = type;
        _streamType = STREAM_TYPE_DEFAULT;
        _audioEnabled = AUDIO_ENABLED_DEFAULT;
        _videoEnabled = VIDEO_ENABLED_DEFAULT;
        _signalingStream = new FirebaseStream(parent.getSignalingComponent(), localStreamId, new LocalStreamSignalingListener());
    }

    public void dispose()
    {
        if (_signalingStream != null)
        {
            _signalingStream.stopSignaling();
            _signalingStream.postLocalStreamEnded();
        }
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

    public synchronized void postLocalStream()
    {
        // Enum values are sent by their toString names; for example, a webcam stream posts "video"
        // and "webcam".
        _signalingStream.postLocalStream(_videoEnabled, _audioEnabled, _streamType.toString(), _type.toString());
    }

    public synchronized void setAudioState(Boolean enabled)
    {
        // The cached value is set before posting, so a later postLocalStream repeats the same
        // state.
        _audioEnabled = enabled;
        _signalingStream.postLocalAudioState(enabled);
    }

    public synchronized void setVideoState(Boolean enabled)
    {
        _videoEnabled = enabled;
        _signalingStream.postLocalVideoState(enabled);
    }

    public void startSignaling()
    {
        _signalingStream.startSignaling();
    }

    private class LocalStreamSignalingListener implements ISignalingStream.Listener
    {
        public void onAudioStateUpdated(boolean enabled)
        {
            // Incoming audio state replaces the cached value without notifying anyone; the change
            // shows up in the next postLocalStream.
            _audioEnabled = enabled;
        }

        public void onStreamEnded()
        {
        }

        public void onStreamStarted()
        {
        }

        public void onVideoStateUpdated(boolean enabled)
        {
            // Incoming video state is cached the same way as audio and also notifies no one.
            _videoEnabled = enabled;
        }
    }
}
