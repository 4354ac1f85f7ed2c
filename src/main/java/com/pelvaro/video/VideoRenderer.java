/*
 * Implements GLSurfaceView's renderer callbacks by passing each one to native code, either to a
 * real renderer bound to a video stream or to a mock. The choice is fixed in the constructor: a
 * non-null stream builds the native renderer for it and records its id, while null builds the
 * mock. Each GL callback checks _useMockRenderer to pick the matching native call.
 */
package com.pelvaro.video;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 *  Wraps a native videoRenderer class to render a VideoStream
 *  <p/>
 */

public final class VideoRenderer implements GLSurfaceView.Renderer
{
    private boolean _useMockRenderer = true;
    /**
     * Stays -1 when the mock is built, and setVideoRenderCallback passes it on unchanged in that
     * case.
     */
    private long    _streamId = -1;

    public VideoRenderer(VideoStream stream) throws CitrixApiException
    {
        if (stream != null)
        {
            _useMockRenderer = false;
            construct_native(stream);
            // Read after construct_native; if getStreamId throws, the exception leaves the
            // constructor and no renderer is returned.
            _streamId = stream.getStreamId();
        }
        else
        {
            mock_construct_native();
        }
    }

    @Override
    public void onDrawFrame(GL10 gl)
    {
        if (!_useMockRenderer)
            onDrawFrame_native(gl);
        else
            mock_onDrawFrame_native(gl);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        if (_useMockRenderer)
            mock_onSurfaceChanged_native(gl, width, height);
        else
            onSurfaceChanged_native(gl, width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig)
    {
        if (_useMockRenderer)
            mock_onSurfaceCreated_native(gl, eglConfig);
        else
            onSurfaceCreated_native(gl, eglConfig);
    }

    public void setVideoRenderCallback(IVideoRendererCallback streamCallback) throws CitrixApiException
    {
        // Uses the id recorded at construction, so the callback is tied to that stream, or to -1
        // for the mock.
        setVideoRendererCallback_native(_streamId, streamCallback);
    }

    private native void setVideoRendererCallback_native(long streamId, IVideoRendererCallback streamCallback)
            throws CitrixApiException;
    private native void construct_native(VideoStream stream);
    private native void onSurfaceCreated_native(GL10 gl, EGLConfig eglConfig);
    private native void onSurfaceChanged_native(GL10 gl, int width, int height);
    private native void onDrawFrame_native(GL10 gl);

    private native void mock_construct_native();
    private native void mock_onSurfaceCreated_native(GL10 gl, EGLConfig eglConfig);
    private native void mock_onSurfaceChanged_native(GL10 gl, int width, int height);
    private native void mock_onDrawFrame_native(GL10 gl);
}
