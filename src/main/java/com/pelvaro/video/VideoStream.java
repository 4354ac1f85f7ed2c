package com.pelvaro.video;

import android.util.Log;

/**
 *  Wraps a native videoStream class.
 *  <p/>
 */

public final class VideoStream {

    private final long _streamId;
    private UserInfo _userInfo;

    private VideoStream(long i, UserInfo userInfo) {
        _streamId = i;
        _userInfo = userInfo;
        Log.i("VideoStream", "ctor, StreamId " + i );
    }

    public long getStreamId() throws CitrixApiException {
        return _streamId;
    }

    public float getAspectRatio() {
        // This is always 4:3, about 1.333, whatever the stream.
        return (float)4 / 3;
    }

    public UserInfo getUserInfo() {
        return _userInfo;
    }
}
