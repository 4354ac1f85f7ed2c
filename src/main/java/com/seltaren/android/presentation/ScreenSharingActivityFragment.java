package com.seltaren.android.presentation;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.IG2MController;

import unnamed.AppLogger;
import unnamed.ErrorLogger;
import unnamed.ShareHandler;
import unnamed.ShareSession;
import unnamed.TensileController;

/**
 * Shows the shared screen in a TensileImageView fed by a TensileController. It is attached to the
 * app's share session only between onStart and onStop.
 */
public class ScreenSharingActivityFragment  extends Fragment implements TensileController.Listener {
	private Context context = null;
	private IG2MController appController = null;
	private TensileController tensileController;
	private ShareSession session;
	private TensileImageView imageView;

	/**
	 * Size and frame events are posted here as messages 1 and 2 instead of being handled inside
	 * the listener callbacks.
	 */
	private Handler handler = new ShareHandler(this);

	public static TensileImageView imageOf(ScreenSharingActivityFragment f) {
		return f.imageView;
	}

	/**
	 * Release the current screen sharing session.
	 */
	void releaseSession() {
		// Once the session is cleared, further calls do nothing.
		if (session != null) {
			session.detach(tensileController);
			session = null;
		}
	}

	/**
	 * Handles the callback call for when the frame size has changed in the session
	 * 
	 * @param width
	 *            the new width, in pixels, of the frame
	 * @param height
	 *            the new height, in pixels, of the frame
	 */
	@Override
	public void onSizeChanged(int width, int height) {
		// The new width and height travel as arg1 and arg2.
		Message.obtain(handler, 1, width, height)
				.sendToTarget();
	}

	@Override
	public void onFrameReady(int xOffset, int yOffset, int height, int width,
			int xSize, int ySize) {
		Message.obtain(handler, 2).sendToTarget();
	}

	@Override
	public void onInvalidate() {
		// postInvalidate is used so this callback may come from a thread other than the UI thread.
		imageView.postInvalidate();
	}

	/**
	 * Builds the controller and view if they are missing, for example when onCreate threw before
	 * creating them. In that case context may also still be null.
	 */
	public TensileImageView getImageView() {
		if (imageView == null) {
			tensileController = new TensileController();
			imageView = new TensileImageView(context,
					tensileController.getRenderer());
			tensileController.setListener(this);
		}
		return imageView;
	}
     
    /**
     * Creates the fragment and its image view.
     * @param savedInstanceState Bundle of values to use for the creation of the fragment.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // This lookup is outside the try, so a failure here is not caught.
        this.appController = G2MApplication.manager.getController();

        try {
            AppLogger.log("ScreenSharingActivityFragment.onCreate()");
            // The window is switched to RGBA_8888, 32 bits per pixel, before the image view is
            // created.
            WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
            params.format = PixelFormat.RGBA_8888;
            getActivity().getWindow().setAttributes(params );
                                 
            context = this.getActivity().getApplicationContext();
            tensileController = new TensileController();
        	imageView = new TensileImageView(context, tensileController.getRenderer());
        	tensileController.setListener(this);
        	imageView.setFocusable(true);
        } catch (Exception e) {
            ErrorLogger.log("ScreenSharingActivityFragment.onCreate()", e);
        }
    }
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  
        Bundle savedInstanceState) {  
    	// This returns the view built in onCreate, which is null if onCreate failed before
    	// creating it.
    	return imageView;
    }  

    
    /**
     * Destroys this fragment, logging any failure.
     */
    @Override
    public void onDestroy() {
        try {
            AppLogger.log("ScreenSharingActivityFragment.onDestroy()");
            super.onDestroy();
        } catch (Exception e) {
            ErrorLogger.log("ScreenSharingActivityFragment.onDestroy()", e);
        }
    }
            
    
    /**
     * Starts this fragment and attaches it to the current screen sharing session.
     */
    @Override
    public void onStart() {
        try {
            AppLogger.log("ScreenSharingActivityFragment.onStart()");
            super.onStart();
            // Attaches on every start. onStop detaches again, so the session is held only while
            // the fragment is started.
            session = this.appController.getShareSession();
            session.attach(tensileController);
        } catch (Exception e) {
            ErrorLogger.log("ScreenSharingActivityFragment.onStart()", e);
        }
    }

    /**
     * Stops this fragment and releases the screen sharing session.
     */
    @Override
    public void onStop() {
        try {
            AppLogger.log("ScreenSharingActivityFragment.onStop()");
            super.onStop();
            releaseSession();
        } catch (Exception e) {
            ErrorLogger.log("ScreenSharingActivityFragment.onStop()", e);
        }
    }
}
