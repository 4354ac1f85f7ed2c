/*
 * Builds a view for a stream: a renderer (a mock when stream is null), its render callback set,
 * wrapped in a new VideoSurfaceView.
 */
package com.pelvaro.video;

import android.content.Context;

/**
 *  Creates views rendering a video stream.
 */

public final class ViewFactory
{
    public static VideoSurfaceView create(Context context, VideoStream stream,
                                   IVideoRendererCallback streamCallback) throws CitrixApiException
    {
        VideoRenderer videoRenderer = new VideoRenderer(stream);
        videoRenderer.setVideoRenderCallback(streamCallback);

        VideoSurfaceView videoSurfaceView = new VideoSurfaceView(context);
        videoSurfaceView.setVideoRenderer(videoRenderer);

        return videoSurfaceView;
    }
};
