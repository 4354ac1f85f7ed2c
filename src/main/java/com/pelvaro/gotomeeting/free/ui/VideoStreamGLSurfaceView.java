package com.pelvaro.gotomeeting.free.ui;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import org.webrtc.VideoRenderer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL surface of a VideoStreamView, sized by it, that is handed the stream's frames.
 * <p>
 * Plain stand-in for the GL video renderer: it keeps the last frame and the view size, and the
 * surface is only cleared; no frame is drawn.
 */
public class VideoStreamGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer
{
	private VideoRenderer.I420Frame _frame;
	private int _viewWidth;
	private int _viewHeight;

	public VideoStreamGLSurfaceView(Context context)
	{
		super(context);
		setEGLContextClientVersion(2);
		setRenderer(this);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	public synchronized void queueFrame(VideoRenderer.I420Frame frame)
	{
		_frame = frame;
		requestRender();
	}

	public synchronized void setViewSize(int width, int height)
	{
		_viewWidth = width;
		_viewHeight = height;
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config)
	{
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height)
	{
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 unused)
	{
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
	}
}
