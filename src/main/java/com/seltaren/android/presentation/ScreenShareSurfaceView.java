package com.seltaren.android.presentation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Surface view for a screen sharing session.
 */
public class ScreenShareSurfaceView extends SurfaceView implements SurfaceHolder.Callback{
    /**
     * Class constructor
     * @param context   Context of the application
     * @param attrs     Attributes for XML parsing
     */
    public ScreenShareSurfaceView(Context context, AttributeSet attrs) {
        // This only passes the XML attributes on. The view is not added to its holder here, so the
        // empty callbacks below run only if a caller registers it.
        super(context, attrs);
    }
 
    /**
     * This event is triggered when the surface changes.
     * @param surfaceHolder The surface holder
     * @param format        The new format  
     * @param width         The new width
     * @param height        The new height
     */
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }
 
    /**
     * This event is triggered when the surface is created.
     * @param surfaceHolder The surface holder
     */
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
    }
 
    /**
     * This event is triggered when the surface is destroyed.
     * @param surfaceHolder The surface holder
     */
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }
}
