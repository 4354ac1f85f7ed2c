/*
 * A black FrameLayout that receives decoded I420 frames as a WebRTC renderer and passes them to a
 * child VideoStreamGLSurfaceView. The child is sized to keep the source aspect ratio, centred,
 * with black bars around it. setSize records the source size so that later view resizes can fit
 * again, and pause and resume forward to the GL view.
 */
package com.pelvaro.gotomeeting.free.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import org.webrtc.VideoRenderer;

public class VideoStreamView extends FrameLayout implements VideoRenderer.Callbacks
{
	/**
	 * This sentinel marks that setSize has not yet given a source size.
	 */
	private static final int UNINITIALIZED = -1;
	private VideoStreamGLSurfaceView _videoStreamGLSurfaceView;
	private int _sourceWidth = UNINITIALIZED;
	private int _sourceHeight = UNINITIALIZED;

	public VideoStreamView(Context context)
	{
		super(context);
		initialize(context);
	}

	public VideoStreamView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize(context);
	}

	public VideoStreamView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initialize(context);
	}

	@Override
	public boolean canApplyRotation()
	{
		// Reports that this renderer does not apply frame rotation itself.
		return false;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// Before the first setSize there is no source size to fit, so a resize changes nothing.
		if (_sourceWidth != UNINITIALIZED && _sourceHeight != UNINITIALIZED)
		{
			setSize(_sourceWidth, _sourceHeight);
		}
	}

	public void pause()
	{
		_videoStreamGLSurfaceView.onPause();
	}

	@Override
	public void renderFrame(VideoRenderer.I420Frame frame)
	{
		// Frames go straight to the GL view; this layout draws nothing itself.
		_videoStreamGLSurfaceView.queueFrame(frame);
	}

	public void resume()
	{
		_videoStreamGLSurfaceView.onResume();
	}

	// fit the source aspect ratio inside this view, centered
	public void setSize(int width, int height)
	{
		_sourceWidth = width;
		_sourceHeight = height;
		
		int adjustedWidth;
		int adjustedHeight;

		// If the source is wider in ratio than the view, fit the width; otherwise fit the height.
		// For a 640x480 source (1.33) in a 1000x500 view (2.0), the else branch gives scale
		// 500/480, width (int)666.67 = 666 and height 500. Float division means a 0x0 view does
		// not throw: NaN fails the test and the result is 0x0.
		if (_sourceWidth * 1.0f / (_sourceHeight * 1.0f) > getWidth() * 1.0f / (getHeight() * 1.0f))
		{
			float scale = getWidth() * 1.0f / (_sourceWidth * 1.0f);
			adjustedWidth = getWidth();
			adjustedHeight = (int) (scale * _sourceHeight);
		}
		else
		{
			float scale = getHeight() * 1.0f / (_sourceHeight * 1.0f);
			adjustedWidth = (int) (scale * _sourceWidth);
			adjustedHeight = getHeight();
		}

		// The GL view learns its size at once, but its layout params change only in the posted
		// task below.
		_videoStreamGLSurfaceView.setViewSize(adjustedWidth, adjustedHeight);

		final int newWidth = adjustedWidth;
		final int newHeight = adjustedHeight;

		// The layout change is posted so that it runs on the UI thread after this call returns,
		// including when setSize is reached from onSizeChanged during layout.
		post(new Runnable()
		{
			@Override
			public void run()
			{
				_videoStreamGLSurfaceView.setLayoutParams(new FrameLayout.LayoutParams(newWidth, newHeight, Gravity.CENTER));
			}
		});
	}

	private void initialize(Context context)
	{
		setBackgroundColor(Color.BLACK);
		_videoStreamGLSurfaceView = new VideoStreamGLSurfaceView(context);
		addView(_videoStreamGLSurfaceView);
	}
}
