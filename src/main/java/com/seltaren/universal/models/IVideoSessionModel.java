package com.seltaren.universal.models;

import android.content.Context;
import android.view.SurfaceView;

import com.seltaren.universal.networking.rest.IVideoSession;
import com.seltaren.universal.ui.helpers.IAppInBackgroundChangeListener;
import com.seltaren.universal.ui.views.HDFacesContainerView;

import java.util.List;

/**
 * IVideoSessionModel
 * 
 */
public interface IVideoSessionModel extends IAppInBackgroundChangeListener{    
    /**
     * Initializes The Model
     */
    public void init();
    
    /**
     * Clean Up resources
     */
    public void dispose();
    /**
     * Start HD Video session for Participant model
     */
    public void startSession();    
    
    /**
     * Connect to HD Video session
     */
    public void connect(Context aContext);
    
    
    /**
     * Disconnect from HD Video session 
     * <p>Method <code>connect</code> must occur subsequent to this
     * method to re-enable video service</p>
     */
    public void disconnect();
    
    /**
     * End HD Video session for Participant model
     */
    public void endSession();
    
    /**
     * This has the same name as the IVideoSharedSettingsListener method, and
     * notifyVideoStateChanged mirrors IVideoStateChangedListener.
     */
    public void publishVideoSharedSettings();
    public void publishCameraSharingFeatureState(boolean enabled);
    
    /**
     * Starting takes a connection id, while stopping takes none.
     */
    public void startCameraSharing(int connectionId);
    public void stopCameraSharing();
    public boolean isCameraBeingShared();
    public void notifyVideoStateChanged();
    
    /**
     * Sets the view for the HD Video session
     * @param view - The HDFacesContainerView
     */
    public void setView(HDFacesContainerView view);
    /**
     * Handle the speakers for HD Video
     * @param aSpeakers Active Speakers List
     */
    public void handleSpeakers(List<Integer> aSpeakers);
    
    /**
     * Get VideoSession
     * @return VideoSession instance
     */
    public IVideoSession getVideoSession();
    
    /**
     * Paired with setPreviewView below.
     */
    public SurfaceView getPreviewView();

    /**
     * Set Sufaceview to the model for preview
     * @param previewView SurfaceView used for the preview
     */
    public void setPreviewView(SurfaceView previewView); 
    
    /**
     * Register for listener
     * @param listener
     */
    public void registerListener(IVideoSharedSettingsListener listener);
    
    /**
     * Register for listener
     * @param listener
     */
    public void registerListener(IVideoStateChangedListener listener);
    
    /**
     * Register webcam share state change listener
     * @param listener
     */
    public void registerListener(IWebcamShareStateListener listener);
    
    /**
     * Unregister for listener
     * @param listener
     */
    public void unregisterListener(IVideoSharedSettingsListener listener);
    
    /**
     * Unregister for listener
     * @param listener
     */
    public void unregisterListener(IVideoStateChangedListener listener);
    
    /**
     * Unregister webcam share state change listener
     * @param listener
     */
    public void unregisterListener(IWebcamShareStateListener listener);
    
    
    /**
     * This returns the current permission. IWebcamShareStateListener.onWebcamPermissionChange
     * pushes changes to the same permission.
     */
    public boolean getCanShareWebcam();
    public void viewWebCamSettingChanged(boolean show);
    
    /**
     * Package-private nested interface, named after the model method it mirrors.
     */
    interface IVideoSharedSettingsListener {
    	void publishVideoSharedSettings();
    }
    
    interface IVideoStateChangedListener {
    	void notifyVideoStateChanged();
    }
    
    interface IWebcamShareStateListener {
    	/**
    	 * Called when the permissions for camera sharing have changed
    	 * @param canShareCamera whether camera sharing is permitted
    	 */
    	void onWebcamPermissionChange(boolean canShareCamera);
    	/**
    	 * Carries no arguments, so the listener must find out itself which share to stop.
    	 */
    	void onWebcamShareStopRequest();    	
    }
}
