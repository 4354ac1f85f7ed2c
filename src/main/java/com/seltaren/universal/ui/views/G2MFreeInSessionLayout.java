/*
 * Lays out live video for an in-session screen as percentages of this FrameLayout's size, drawn
 * over a GLSurfaceView that start() inserts behind everything. Remote webcams are tiled in
 * insertion order, and at most one screen-sharing view and one local webcam view are kept.
 * updateStreamSizes is the single recompute step, and each add, remove, start and drag calls it.
 * The draggable divider sets how much of the long axis screen sharing gets. It is shown on touch
 * and hidden by a TimerTask two seconds after release, and the hide is posted back to the UI
 * thread. Stream views must be removed only between start() and stop(), because removal asks
 * _glSurfaceView to render.
 */
package com.seltaren.universal.ui.views;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelvaro.gotomeeting.free.rendering.G2MFreeVideoRendererGui;
import com.pelvaro.gotomeeting.free.ui.VideoStream;
import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * G2MFreeInSessionLayout - the main In Session UI Frame Layout.
 */ 
public class G2MFreeInSessionLayout extends FrameLayout  
{
    private static final String TAG = G2MFreeInSessionLayout.class.getSimpleName();

    private ImageView _dividerImageView;
    /**
     * A cancelled java.util.Timer cannot schedule again, so every cancel in this class is followed
     * by creating a new Timer.
     */
    private Timer _dividerRemovalTimer = new Timer();
    private GLSurfaceView _glSurfaceView;
    private View _inviteOthersContainer;
    private G2MFreeVideoStreamView _localWebcamStreamView;
    /**
     * Left edge of the local webcam view as a whole percentage (0-100) of the layout width. It is
     * set on first sizing and then by dragging.
     */
    private int _localWebcamViewX;
    /**
     * Top edge of the local webcam view as a whole percentage (0-100) of the layout height.
     */
    private int _localWebcamViewY;
    /**
     * Keyed by stream id; LinkedHashMap keeps insertion order, which decides each remote webcam's
     * tile position.
     */
    private LinkedHashMap<String, G2MFreeVideoStreamView> _remoteWebcamStreamViews;
    private G2MFreeVideoStreamView _screenSharingStreamView;
    
    /**
     * Becomes true the first time the layout has a nonzero size, when the divider is added as a
     * child and the local webcam gets its starting position.
     */
    private boolean _initialized = false;
    
    /**
     * Share of the long axis, in percent, given to screen sharing when remote webcams are also
     * shown; the webcams get 100 minus this.
     */
    private int _screensharing_screen_percentage = 75;
    
    private class DividerFadeTimerTask extends TimerTask {
        @Override
        public void run() {
            hideDivider();
        }
    };
    
    /**
     * Drags the divider along the long axis only and turns its center position into
     * _screensharing_screen_percentage.
     */
    private class DividerOnTouchListener implements OnTouchListener {
        /**
         * Raw screen coordinates of the previous event are used because the divider itself moves,
         * so coordinates relative to the view would shift under the finger.
         */
        float prevX;
        float prevY;
        
        @Override
        public boolean onTouch(View view, MotionEvent ev) {

            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    showDivider();
                    view.setPressed(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    float x = ev.getRawX() - prevX;
                    float y = ev.getRawY() - prevY;
                    float newX = view.getX() + x;
                    float newY = view.getY() + y;

                    //Find the height of the action bar on the running device
                    int height = 0;
                    TypedValue tv = new TypedValue();
                    if (getContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                        height = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                    }

                    float maxX = getWidth() - view.getWidth();
                    // The action bar height is subtracted so the divider cannot be dragged beneath
                    // it at the bottom.
                    float maxY = getHeight() - view.getHeight() - height;
                    float minX = 0;
                    float minY = 0;

                    if (newX < minX) {
                        newX = minX;
                    } else if (newX > maxX) {
                        newX = maxX;
                    }
                    if (newY < minY) {
                        newY = minY;
                    } else if (newY > maxY) {
                        newY = maxY;
                    }

                    if(getWidth() < getHeight()){
                        // Portrait example: height 1000, divider height 20, newY 240 gives (240 +
                        // 10) / 1000 * 100 = 25, so screen sharing gets the bottom 75%.
                        _screensharing_screen_percentage = (int) (100 - (((newY + view.getHeight()/2) / getHeight())*100));
                                
                        view.setY(newY);
                    }else{
                        _screensharing_screen_percentage = (int) (100 - (((newX + view.getWidth()/2) / getWidth())*100));                        
                        
                        view.setX(newX);
                    }
                    updateStreamSizes();
                    break;
                case MotionEvent.ACTION_UP:
                    view.setPressed(false);
                    // Schedules the fade on the timer thread; showDivider cancels it if the user
                    // touches again within 2000 ms.
                    _dividerRemovalTimer.schedule(new DividerFadeTimerTask(), 2000);
                    break;
            }

            // Updated after every event, including ACTION_DOWN, so the first ACTION_MOVE delta is
            // measured from the touch-down point.
            prevX = ev.getRawX();
            prevY = ev.getRawY();
            return true;
        }
    }; 
    
   /**
    * Drags the local webcam preview and snaps it to an edge when it comes within
    * STICKY_BORDER_DISTANCE pixels of it. The view is not moved here; the new position is stored
    * as percentages and applied by updateStreamSizes.
    */
   private class LocalWebcamViewOnTouchListener implements OnTouchListener {
        float downX;
        float downY;

        private static final float STICKY_BORDER_DISTANCE = 10.0f;

        @Override
        public boolean onTouch(View view, MotionEvent ev) {

            boolean result = false;
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Save the x, y values of the pressed down event to take delta values
                    downX = ev.getX();
                    downY = ev.getY();
                    result = true;
                    break;
                case MotionEvent.ACTION_UP:
                    // Reset saved x, y values when a button is no longer pressed.
                    downX = 0;
                    downY = 0;
                    result = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Find the deltaX and deltaY offset of the current move
                    float x = ev.getX() - downX;
                    float y = ev.getY() - downY;
                    float newX = view.getX() + x;
                    float newY = view.getY() + y;
                    float maxX = getWidth() - view.getWidth();
                    float maxY = getHeight() - view.getHeight();
                    float minX = 0;
                    float minY = 0;
                    
                    // The two branches together also clamp the position. Anything left of 10 px
                    // goes to 0, and anything past maxX - 10 goes to maxX, so the view stays
                    // inside the layout.
                    if (newX < STICKY_BORDER_DISTANCE) {
                        newX = minX;
                    } else if (newX > maxX - STICKY_BORDER_DISTANCE) {
                        newX = maxX;
                    }
                    if (newY < STICKY_BORDER_DISTANCE) {
                        newY = minY;
                    } else if (newY > maxY - STICKY_BORDER_DISTANCE) {
                        newY = maxY;
                    }

                    // Example: width 1000 and newX 450 give 45. The cast truncates, so the stored
                    // position can be up to one percent short of the pixel value.
                    _localWebcamViewX = (int) (newX * 100 / getWidth());
                    _localWebcamViewY = (int) (newY * 100 / getHeight());

                    updateStreamSizes();
                    result = true;
                default:
                    break;
            }
            // True keeps this view receiving the rest of the gesture. Other actions return false.
            return result;
        }
    };

    public G2MFreeInSessionLayout(Context context)
    {
        super(context);
        initialize(context);
    }

    public G2MFreeInSessionLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize(context);
    }

    public G2MFreeInSessionLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initialize(context);
    }    
    
    /**
     * Only one local view exists. A later call keeps the existing view and its stream and only
     * recomputes the layout.
     */
    public void addLocalWebcam(VideoStream videoStream) {
       if (_localWebcamStreamView == null) {
           _localWebcamStreamView = new G2MFreeVideoStreamView(getContext(), videoStream);
           _localWebcamStreamView.setOnTouchListener(new LocalWebcamViewOnTouchListener());           
           addView(_localWebcamStreamView);
       }
       updateStreamSizes();
    }
    
    
    /**
     * The view is added above existing children; updateStreamSizes then raises the local webcam
     * and divider back above it.
     */
    public void addRemoteWebcam(VideoStream videoStream) {
        G2MFreeVideoStreamView view = new G2MFreeVideoStreamView(getContext(), videoStream);
        _remoteWebcamStreamViews.put(videoStream.getStreamId(), view);
        addView(view);
        updateStreamSizes();
    }
    
    /**
     * Any current screen-sharing view is removed and its video released before the replacement is
     * added.
     */
    public void addScreenSharing(VideoStream videoStreamView) {
        if (_screenSharingStreamView != null) {
            removeView(_screenSharingStreamView);
            _screenSharingStreamView.removeVideo();
        }

        _screenSharingStreamView = new G2MFreeVideoStreamView(getContext(), videoStreamView);
        addView(_screenSharingStreamView);
        updateStreamSizes();
        
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if(_screenSharingStreamView != null){
                    showDivider();
                }
                break;                
            case MotionEvent.ACTION_UP:
                // Scheduled even when the divider was not shown; hiding an invisible divider has
                // no visible effect.
                _dividerRemovalTimer.schedule(new DividerFadeTimerTask(), 2000);
                break;
        }
        return true;
    }
    
    public void removeLocalWebcam() {
        removeVideoStreamView(_localWebcamStreamView);
        _localWebcamStreamView = null;
        updateStreamSizes();
    }
    
    public void removeRemoteScreensharing(VideoStream videoStreamView) {
        removeVideoStreamView(_screenSharingStreamView);
        _screenSharingStreamView = null;
        // With no screen sharing the divider has nothing to split, so it is hidden right away
        // instead of waiting for the fade.
        hideDivider();
        updateStreamSizes();
    }
    
    public void removeRemoteWebcam(VideoStream videoStreamView) {
        // An unknown stream id makes remove return null, which removeVideoStreamView ignores.
        removeVideoStreamView(_remoteWebcamStreamViews.remove(videoStreamView.getStreamId()));
        updateStreamSizes();
    }
    

    /* Starts up the GLSurfaceView and updates the view streams' positions and sizes.
     */
    public void start() {
        // stop() cancels the timer, so a fresh Timer is needed before any divider fade can be
        // scheduled again.
        _dividerRemovalTimer.cancel();
        _dividerRemovalTimer = new Timer();
        _glSurfaceView = new GLSurfaceView(getContext());

        G2MFreeVideoRendererGui.setView(_glSurfaceView, new Runnable() {
            @Override
            public void run() {
            }
        });

        // Index 0 puts the GL surface behind every other child, so the stream views and the
        // divider draw over it.
        addView(_glSurfaceView, 0, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                                                LayoutParams.MATCH_PARENT));
        updateStreamSizes();
    }
    
    public void stop() {
        // Stop and clean up all video streams
        for (G2MFreeVideoStreamView view : _remoteWebcamStreamViews.values()) {
            removeVideoStreamView(view);
        }
        _remoteWebcamStreamViews.clear();
        
        removeVideoStreamView(_screenSharingStreamView);
        _screenSharingStreamView = null;
        removeVideoStreamView(_localWebcamStreamView);
        _localWebcamStreamView = null;

        removeView(_glSurfaceView);
        _glSurfaceView = null;
        // Drops pending fade tasks so none runs after stopping; start() creates the replacement
        // timer.
        _dividerRemovalTimer.cancel();
    }

    private void hideDivider() {
        // Posted because this can run on the Timer thread, and the timer swap and visibility
        // change must happen on the UI thread.
        post(new Runnable() {
            @Override
            public void run() {
                // Cancelling also drops any other fade tasks still queued on the old timer.
                _dividerRemovalTimer.cancel();
                _dividerRemovalTimer = new Timer();
                _dividerImageView.setVisibility(INVISIBLE);
            }
        });
    }

    private void initialize(final Context context) 
    {
        _remoteWebcamStreamViews = new LinkedHashMap<String, G2MFreeVideoStreamView>();      

        // Add "Invite Others" view that will be shown as the only screen if there are no attendees in 
        // Session and create listener for it
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot false so the root's layout params apply, then added
        // explicitly just below.
        _inviteOthersContainer = inflater.inflate(R.layout.free_invite_others_layout, this, false);

        // Register a click listener for the invite others button in it      
        Button inviteOthersButton = (Button) _inviteOthersContainer.findViewById(R.id.free_insession_invite_others_button);
        // The cast requires the hosting context to implement View.OnClickListener; otherwise
        // construction throws ClassCastException.
        inviteOthersButton.setOnClickListener((OnClickListener)context);        
        this.addView(_inviteOthersContainer);
        
        
        // Create the screen divider for screen sharing, hidden by default.
        _dividerImageView = new ImageView(context);
        _dividerImageView.setOnTouchListener(new DividerOnTouchListener());
        _dividerImageView.setVisibility(INVISIBLE);
        _dividerImageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed on its first call so the divider is placed only once. After that,
                // dragging moves it.
                _dividerImageView.getViewTreeObserver().removeOnPreDrawListener(this);

                if(getWidth() < getHeight()){
                    _dividerImageView.setX( 0 );
                    _dividerImageView.setY( getHeight() * (100-_screensharing_screen_percentage)/100f - (_dividerImageView.getHeight()/2) );
                }else{
                    // Landscape example: width 1600 and the default 75% give 1600 * 25 / 100 =
                    // 400, minus half the divider width, so the divider is centered on the
                    // boundary.
                    _dividerImageView.setX( getWidth() * (100-_screensharing_screen_percentage)/100f - (_dividerImageView.getWidth()/2) );
                    _dividerImageView.setY( 0 );
                }
                return true;
            }
        });

        // Posted because getWidth and getHeight are 0 during construction, and updateStreamSizes
        // does nothing until both are positive.
        this.post(new Runnable() {
            @Override
            public void run() {
                updateStreamSizes();
            }
        });        
    }

    private void removeVideoStreamView(G2MFreeVideoStreamView videoStreamView) {
        if (videoStreamView != null) {
            this.removeView(videoStreamView);
            videoStreamView.removeVideo();
            // Makes the GL surface redraw without the removed stream; this is why removal needs a
            // started _glSurfaceView.
            _glSurfaceView.requestRender();
        }
    }

    private void showDivider() {
        // Cancels any pending fade so the divider does not disappear while it is being touched.
        _dividerRemovalTimer.cancel();
        _dividerRemovalTimer = new Timer();
        _dividerImageView.setVisibility(VISIBLE);
    }
    
    /**
     * Recomputes every child's position and size as percentages of this layout, and does nothing
     * while the layout has no size yet.
     */
    private void updateStreamSizes() {
        if(getWidth() > 0 && getHeight() > 0){
            // One-time setup of the divider and the local webcam position for the current orientation
            if(!_initialized){
                LayoutParams lp;
                
                // Orientation is judged only on this first sizing. The divider drawable, its
                // layout params and the starting local position stay fixed for later sizes.
                if(getWidth() < getHeight()){
                    _localWebcamViewX = 5;
                    _localWebcamViewY = 60;
                    
                    _dividerImageView.setBackgroundResource(R.drawable.free_divider_portrait);
                    lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);              
                }else{
                    _localWebcamViewX = 70;
                    _localWebcamViewY = 60;
                    
                    _dividerImageView.setBackgroundResource(R.drawable.free_divider_landscape);
                    lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                }
                
                this.addView(_dividerImageView , lp);
                _initialized = true;
            }
            
            // The invite view is shown exactly when there are no remote webcams. The
            // meaningful-session timer is started on every recompute while attendees remain.
            if (!_remoteWebcamStreamViews.isEmpty()) {
                _inviteOthersContainer.setVisibility(View.GONE);
                // Start a timer to send a meaningful usage event if the timer
                // completes with an attendee in the session.
                G2MApplication.getApplication().getFreeSessionEventBuilder().
                        startMeaningfulSessionTimer();
            } else {
                _inviteOthersContainer.setVisibility(View.VISIBLE);
                // Cancel the meaningful session timer when no attendees remain.
                G2MApplication.getApplication().getFreeSessionEventBuilder().
                    cancelMeaningfulSessionTimer();
            }

            //Update Webcams
            if (!_remoteWebcamStreamViews.isEmpty()) {
                int position = 0;
                int xPercentage = 0;
                int yPercentage = 0;
                int widthPercentage = 0;
                int heightPercentage = 0;
                // Iterates over a copy of the map's values, in insertion order.
                LinkedList<G2MFreeVideoStreamView> streams = new LinkedList<G2MFreeVideoStreamView>(_remoteWebcamStreamViews.values());                
                for (G2MFreeVideoStreamView streamView : streams) {
                    if(getWidth() < getHeight()){
                        if (_screenSharingStreamView != null) {
                            // Portrait with screen sharing: the webcams share the top strip side
                            // by side. With 3 webcams: width 100 / 3 = 33, x = 0, 33, 66, height
                            // 100 - 75 = 25. Integer division can leave a small unused strip.
                            xPercentage = (position*100)/_remoteWebcamStreamViews.size();
                            widthPercentage = 100 / _remoteWebcamStreamViews.size();
                            heightPercentage = 100 - _screensharing_screen_percentage;
                            yPercentage = 0;
                        }else{
                            // Portrait without screen sharing: full-width tiles stacked top to
                            // bottom, each 100 / n percent tall.
                            yPercentage = (position*100)/_remoteWebcamStreamViews.size();
                            heightPercentage = 100 / _remoteWebcamStreamViews.size();
                            widthPercentage = 100;
                            xPercentage = 0;
                        } 
                    }else{
                        if (_screenSharingStreamView != null) {
                            // Landscape with screen sharing: a left column of stacked tiles, 100 -
                            // _screensharing_screen_percentage wide.
                            yPercentage = (position*100)/_remoteWebcamStreamViews.size();
                            widthPercentage = 100 - _screensharing_screen_percentage;
                            heightPercentage = 100 / _remoteWebcamStreamViews.size();
                            xPercentage = 0;
                        }else{
                            // Landscape without screen sharing: full-height tiles side by side,
                            // each 100 / n percent wide.
                            xPercentage = (position*100)/_remoteWebcamStreamViews.size();
                            widthPercentage = 100 / _remoteWebcamStreamViews.size();
                            heightPercentage = 100;
                            yPercentage = 0;
                        } 
                    }
                    
                    streamView.updateSizeAndLocationAsPercent(xPercentage, yPercentage,
                                                              widthPercentage, heightPercentage,
                                                              G2MFreeVideoRendererGui.ScalingType.SCALE_ASPECT_FIT,
                                                              false);
                    position++;
                }            

            }
            
            //Update screen sharing content
            if (_screenSharingStreamView != null) {
                int xLocationPercentage = 0;
                int yLocationPercentage = 0;
                int screenSharingWidthPercentage = 0;
                int screenSharingHeightPercentage = 0;
                if(getWidth() < getHeight()) {
                    // Screen sharing fills the whole layout when there are no remote webcams.
                    // Otherwise it takes the bottom (portrait) or right (landscape) part, which
                    // matches where the divider sits.
                    yLocationPercentage = _remoteWebcamStreamViews.isEmpty() ? 0 : 100 - _screensharing_screen_percentage;
                    screenSharingWidthPercentage = 100;
                    screenSharingHeightPercentage = _remoteWebcamStreamViews.isEmpty() ? 100 : _screensharing_screen_percentage;
                }else{
                    xLocationPercentage = _remoteWebcamStreamViews.isEmpty() ? 0 : 100 - _screensharing_screen_percentage;
                    screenSharingWidthPercentage = _remoteWebcamStreamViews.isEmpty() ? 100 : _screensharing_screen_percentage;
                    screenSharingHeightPercentage = 100;
                }

                _screenSharingStreamView.updateSizeAndLocationAsPercent(
                                                                xLocationPercentage,
                                                                yLocationPercentage,
                                                                screenSharingWidthPercentage,
                                                                screenSharingHeightPercentage,
                                                                G2MFreeVideoRendererGui.ScalingType.SCALE_ASPECT_FIT, false);
            }    
            
            //Update Local Stream
            if (_localWebcamStreamView != null) {
                int localWebcamViewX;
                int localWebcamViewY;
                // The local preview always uses a fixed 25% by 35% box. Both orientation branches
                // below use the same stored position.
                int localWebcamViewWidth = 25;
                int localWebcamViewHeight = 35;    

                if(getWidth() < getHeight()){
                    localWebcamViewX = _localWebcamViewX;
                    localWebcamViewY = _localWebcamViewY;
                }else{
                    localWebcamViewX = _localWebcamViewX;
                    localWebcamViewY = _localWebcamViewY;
                }
                
                _localWebcamStreamView.updateSizeAndLocationAsPercent(localWebcamViewX, localWebcamViewY,
                                                                      localWebcamViewWidth,localWebcamViewHeight, 
                                                                      G2MFreeVideoRendererGui.ScalingType.SCALE_ASPECT_FIT,
                                                                      true);

                // Raised so the local preview stays above remote tiles and screen sharing added
                // after it.
                _localWebcamStreamView.bringToFront();
            }  
           
            // Raised last so the divider stays above even the local preview and can always be
            // grabbed.
            _dividerImageView.bringToFront();

        }
    } 
}
