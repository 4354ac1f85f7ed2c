/*
 * Displays the shared screen. A TiledImageAssembler builds a bitmap from incoming tiles, and a
 * TensileImageView draws that bitmap. The fragment listens to both: tile updates and redraws
 * refresh or invalidate the view, and size changes show a toast. The assembler observes
 * ScreenSharingModel only between onStart and onStop, so tiles arrive only while the fragment is
 * started. Touches on the image are forwarded to the activity.
 */
package com.seltaren.android.presentation;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import roboguice.fragment.RoboFragment;
import roboguice.inject.ContextSingleton;

import unnamed.AppEnvironment;
import unnamed.ListenerList;
import unnamed.ScreenSharingModel;
import unnamed.TiledImageAssembler;

@ContextSingleton
public class ScreenSharingFragment extends RoboFragment implements View.OnTouchListener,
	TensileImageView.ImageViewListener, TiledImageAssembler.TileListener {

	public interface ShareListener {
		public void onScreenUpdated();
	}

	/**
	 * Iteration in notifyListeners holds this list's lock.
	 */
	private final ListenerList<ShareListener> listeners = new ListenerList<ShareListener>();
	
	private TiledImageAssembler sharingModel;
	private TensileImageView imageView;

	@Override
	public void onRedraw() {
		imageView.postInvalidate();
	}

	@Override
    public void onSizeChanged(int width, int height) {
    	// Shows the new image size, for example "1280x800", as a short toast.
    	Toast.makeText(AppEnvironment.getInstance().getContext(), width + "x" + height, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onTileUpdated(int x, int y, int width, int height,
			int imageWidth, int imageHeight) {
		imageView.refresh();
		
	}

	public void addListener(ShareListener listener) {
		this.listeners.add(listener);
	}

	@Override
	public void notifyListeners() {
		synchronized(listeners) {
			for(ShareListener listener:listeners) {
				// Null entries are skipped rather than called.
				if(null != listener)
					listener.onScreenUpdated();
			}
		}
	}

	public void removeListener(ShareListener listener) {
		this.listeners.remove2(listener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The assembler and view are built only when either is missing, so a second onCreate on
		// the same instance keeps the existing bitmap and view. The window switches to RGBA_8888
		// before the view is created.
		if(null == this.sharingModel || null == this.imageView) {
			WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
			lp.format = PixelFormat.RGBA_8888;
			getActivity().getWindow().setAttributes(lp);

			this.sharingModel = new TiledImageAssembler();
			this.sharingModel.setListener(this);

			this.imageView = new TensileImageView(getActivity(), this.sharingModel.getScreenBitmap());
			this.imageView.setFocusable(true);
			this.imageView.setOnTouchListener(this);
			this.imageView.refresh();
		}

		// Added on every onCreate and removed in onDestroy, keeping the view's listener
		// registration paired with the fragment's lifecycle.
		imageView.addListener(this);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		// The same view instance is returned each time, and a view can have only one parent, so it
		// is detached from any previous container first.
		if (this.imageView.getParent() != null) {
			((ViewGroup)this.imageView.getParent()).removeView(this.imageView);
		}

		return imageView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		imageView.removeListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		ScreenSharingModel.getInstance().addObserver(sharingModel);
	}

	@Override
	public void onStop() {
		super.onStop();
		ScreenSharingModel.getInstance().removeObserver(sharingModel);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return getActivity().onTouchEvent(event);
	}

}
