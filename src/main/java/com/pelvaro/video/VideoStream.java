/*
 * Holds a stream's id and its user info, set once through the private constructor, which logs each
 * new id.
 */
package com.pelvaro.video;

import android.util.Log;

/**
 *  Wraps a native videoStream class.
 *  <p/>
 */

public final class VideoStream {

    private final long _streamId;
    private UserInfo _userInfo;

    private VideoStream(long streamId, UserInfo userInfo) {
        _streamId = streamId;
        _userInfo = userInfo;
        Log.i("VideoStream", "ctor, StreamId " + streamId );
    }

    public long getStreamId() throws CitrixApiException {
        return _streamId;
    }

    public float getAspectRatio() {
        // Fixed at 4:3, about 1.333, whatever the stream.
        return (float)4 / 3;
    }

    public UserInfo getUserInfo() {
        return _userInfo;
    }
}
