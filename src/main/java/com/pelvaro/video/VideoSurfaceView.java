package com.pelvaro.video;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 *  A GL surface that shows one video stream through its VideoRenderer.
 */

public class VideoSurfaceView extends GLSurfaceView
{
    public VideoSurfaceView(Context context)
    {
        super(context);
        setEGLContextClientVersion(2);
    }

    public void setVideoRenderer(VideoRenderer renderer)
    {
        setRenderer(renderer);
    }
}
