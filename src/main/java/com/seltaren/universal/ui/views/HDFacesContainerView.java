/*
 * Hosts one floating box at a time over the rest of the screen: either a remote participant's
 * video surface inside _hdFacesStreamLayout or the local camera preview inside
 * _localPreviewLayout, with _currentLayout marking which one is active. Stream callbacks fill two
 * maps keyed by stream id, and handleSpeakers picks which surface to show from the list of active
 * speakers, switching to and from the preview through showLocalPreview. Box size is the unscaled
 * _currentWidth/_currentHeight times a shared _scaleFactor, which adjustScaleFactor caps so the
 * box fits the container, and adjustSizeAndLocation applies the size and pulls the box back inside
 * the bounds. Touches drag, pinch or double-tap the active box, and layout size changes shift it
 * so it keeps its docked edge. The stream, speaker, camera and show/hide calls hand their work to
 * the host Activity's UI thread, so the view's context must be an Activity.
 */
package com.seltaren.universal.ui.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvaro.video.EVideoStreamRotation;
import com.pelvaro.video.IVideoDestinationCallback;
import com.pelvaro.video.IVideoRendererCallback;
import com.pelvaro.video.VideoStream;
import com.pelvaro.video.VideoSurfaceView;
import com.pelvaro.video.ViewFactory;
import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;
import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.models.Participant;
import com.seltaren.universal.models.ParticipantModel;
import com.seltaren.universal.models.VideoSessionModel;
import com.seltaren.universal.telemetry.SessionEventBuilder;

import java.util.HashMap;
import java.util.List;

/**
 *  HDFacesContainerView provides a view where HDFaces streams and local preview are displayed.
 *  It handles most of the touch related events, loads and manages streams of a selected participant and takes care of the
 *  local preview camera view.
 */
public class HDFacesContainerView extends FrameLayout implements IVideoDestinationCallback, IVideoRendererCallback, View.OnClickListener
{
    /**
     * Unscaled box width in pixels; box heights are derived from it as width divided by aspect
     * ratio, for example 400 / (16/9) = 225.
     */
    private static final float DEFAULT_WIDTH = 400.0f;
    /**
     * During a drag, a box that would land within 10 pixels of a container edge snaps flush to
     * that edge.
     */
    private static final float STICKY_BOARDER_DISTANCE = 10.0f;

    // Aspect ratios for preview
    private float PORTRAIT_PREVIEW_ASPECT_RATIO = 0.75f; // 3:4
    private float LANDSCAPE_PREVIEW_ASPECT_RATIO = 4.0f / 3.0f; // 4:3

    
    /**
     * Dividing the width by this factor turns a 400-wide landscape box into a 300-wide portrait
     * one, and 300 / 0.75 then gives a height of 400; multiplying by it restores 400.
     */
    private float PORTRAIT_SCALE_FACTOR = 4.0f / 3.0f;
    
    /**
     * Unscaled box size; the size on screen is this times _scaleFactor. The height stays 0 until a
     * stream or the preview sets it.
     */
    private float _currentWidth = DEFAULT_WIDTH;
    private float _currentHeight;
    /**
     * Width/height ratio from the most recently added or resized stream; showLocalPreview(false)
     * uses it to recompute the stream box height.
     */
    private float _currentAspectRatio;
    /**
     * User zoom multiplier shared by both boxes; pinch keeps it at least 0.75, and
     * adjustScaleFactor lowers it whenever the scaled box would not fit.
     */
    private float _scaleFactor = 1.0f;
    private FrameLayout _hdFacesStreamLayout;
    private FrameLayout _localPreviewLayout;
    private ImageButton _closeButtonForHDFacesStreamLayout;
    private ImageButton _closeButtonForLocalPreviewLayout;
    /**
     * Remote surface that is shown or was last shown. Its view id holds the participant id, and an
     * id of 0 marks a surface whose stream has been removed.
     */
    private VideoSurfaceView _currentVideoSurfaceView;
    private SurfaceView _localPreview;
    private ScaleGestureDetector _scaleDetector;
    private GestureDetector _gestureDetector;
    /**
     * Touch position from the previously handled event; the next move event is dragged by its
     * offset from this point.
     */
    private PointF _primaryFloatPoint;

    /**
     * Surface and width/height ratio for each stream id; both are filled in videoStreamAdded and
     * cleared in videoStreamRemoved.
     */
    private HashMap<Long, VideoSurfaceView> _videoSurfaceViews = new HashMap<Long, VideoSurfaceView>();
    private HashMap<Long, Float> _aspectRatioMap = new HashMap<Long, Float>();

    /**
     * Touch state: PAN after a down inside the box, ZOOM while a second finger is down. The scale
     * detector only receives events during ZOOM.
     */
    private enum Action { NONE, PAN, ZOOM }
    private Action _currentAction = Action.NONE;

    /**
     * Box that gestures, resizing and size-change handling act on; switched between the two
     * layouts by showLocalPreview.
     */
    private FrameLayout _currentLayout = null;

    /**
     * True while _currentWidth has been divided by PORTRAIT_SCALE_FACTOR. Each division is paired
     * with exactly one later multiplication, so the width does not drift with repeated switches.
     */
    private boolean _scaledForPortrait = false;

    /**
     * Set once the first remote stream has been placed. After that, showing the preview takes over
     * the stream box's position through checkIfTouchingEdge instead of jumping to the bottom-right
     * corner.
     */
    private boolean _previewPositionInitialized = false;
    
    /**
     * Set by onConfigurationChanged and consumed by the next onSizeChanged, which then snaps the
     * box to its default corner.
     */
    private boolean _orientationChanged = false;
    private int _orientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * Each constructor calls initialize, so the child boxes exist whether the view is built in
     * code or inflated from XML.
     */
    public HDFacesContainerView(Context context)
    {
        super(context);
        initialize(context);
    }

    public HDFacesContainerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize(context);
    }

    public HDFacesContainerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initialize(context);
    }

    /**
     * Only lowers the factor, never raises it. Width is checked first and height then uses the
     * possibly reduced factor. Example: container 800x600, box 400x300, factor 3: 1200 > 800 gives
     * 2.0, then 300 * 2 = 600 is not above 600, so 2.0 stays.
     */
    private void adjustScaleFactor()
    {
        if (_currentWidth * _scaleFactor > getWidth())
        {
            _scaleFactor = getWidth() / _currentWidth;
        }

        if (_currentHeight * _scaleFactor > getHeight())
        {
            _scaleFactor = getHeight() / _currentHeight;
        }
    }

    /**
     * Applies the capped scale as new layout params and then shifts the box inside the container.
     * The new size is used for the bounds checks because the params have not been laid out yet.
     * Example: container width 800, new width 400, x at 500: 500 + 400 > 800, so x becomes 400.
     */
    private void adjustSizeAndLocation(final FrameLayout layout)
    {
        // When called from code already on the UI thread, Activity.runOnUiThread runs the runnable
        // at once, so the resize happens before the caller continues.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                adjustScaleFactor();

                float newWidth = _currentWidth * _scaleFactor;
                float newHeight = _currentHeight * _scaleFactor;

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) newWidth, (int) newHeight);

                layout.setLayoutParams(params);

                if (layout.getX() < 0)
                {
                    layout.setX(0);
                }
                else if (layout.getX() + newWidth > getWidth())
                {
                    layout.setX(getWidth() - newWidth);
                }

                if (layout.getY() < 0)
                {
                    layout.setY(0);
                }
                else if (layout.getY() + newHeight > getHeight())
                {
                    layout.setY(getHeight() - newHeight);
                }
            }
        });
    }

    /**
     * Places the given layout from where _currentLayout sits now, so a newly shown box takes over
     * the old box's spot. A box docked to both the right and bottom edges goes to the default
     * corner, and a box on one edge stays on that edge using the new scaled size. Callers must run
     * this before reassigning _currentLayout. Positions are rounded before comparison so
     * fractional coordinates still count as touching.
     */
    private void checkIfTouchingEdge(FrameLayout layout)
    {
        boolean heightReachedEdge = Math.round(_currentLayout.getY()) + Math.round(_currentLayout.getHeight()) >= getHeight();
        boolean widthReachedEdge = Math.round(_currentLayout.getX()) + Math.round(_currentLayout.getWidth()) >= getWidth();

        if (widthReachedEdge && heightReachedEdge)
        {
            moveToDefaultPosition(layout);            
        }
        else if (heightReachedEdge)
        {
            // The view is touching the bottom edge
            layout.setX(_currentLayout.getX());
            layout.setY(getHeight() - _currentHeight * _scaleFactor);            
        }
        else if (widthReachedEdge)
        {
            // The view is touching the right edge
            layout.setX(getWidth() - _currentWidth * _scaleFactor);   
            layout.setY(_currentLayout.getY());
        }
        else
        {
            layout.setX(_currentLayout.getX());
            layout.setY(_currentLayout.getY());
        }    
    }

    /**
     * Builds the child tree. The stream layout starts GONE and holds its close button. The preview
     * layout starts INVISIBLE and holds the camera preview surface plus its own close button. The
     * preview layout is added last, so it draws above the stream layout. Both close buttons start
     * hidden and report clicks to onClick.
     */
    private void initialize(Context context)
    {
        _scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        _gestureDetector = new GestureDetector(context, new DoubleTapDetector());

        _hdFacesStreamLayout = new FrameLayout(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        _hdFacesStreamLayout.setLayoutParams(layoutParams);
        _hdFacesStreamLayout.setVisibility(View.GONE);

        _closeButtonForHDFacesStreamLayout = new ImageButton(context);
        _closeButtonForHDFacesStreamLayout.setVisibility(View.GONE);
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        int margin = 8;
        buttonParams.setMargins(margin, margin, margin, margin);
        _closeButtonForHDFacesStreamLayout.setLayoutParams(buttonParams);
        _closeButtonForHDFacesStreamLayout.setBackgroundResource(R.drawable.hdfaces_close_button);
        _closeButtonForHDFacesStreamLayout.setOnClickListener(this);

        _closeButtonForLocalPreviewLayout = new ImageButton(context);
        _closeButtonForLocalPreviewLayout.setVisibility(View.GONE);
        FrameLayout.LayoutParams closeButtonParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        closeButtonParams.setMargins(margin, margin, margin, margin);
        _closeButtonForLocalPreviewLayout.setLayoutParams(closeButtonParams);
        _closeButtonForLocalPreviewLayout.setBackgroundResource(R.drawable.hdfaces_close_button);
        _closeButtonForLocalPreviewLayout.setOnClickListener(this);
        _closeButtonForLocalPreviewLayout.setVisibility(View.GONE);
        // The close button goes in first; surfaces added later sit above it, which is why every
        // surface swap calls bringToFront on the button.
        _hdFacesStreamLayout.addView(_closeButtonForHDFacesStreamLayout);

        _localPreviewLayout = new FrameLayout(context);
        FrameLayout.LayoutParams localPreviewLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        _localPreviewLayout.setLayoutParams(localPreviewLayoutParams);
        // Unlike the GONE stream layout, an INVISIBLE view still takes part in layout passes while
        // hidden.
        _localPreviewLayout.setVisibility(View.INVISIBLE);
        _localPreview = new CameraPreviewView(context);
        _localPreview.setBackgroundResource(R.drawable.hdfaces_container);
        // The preview surface stays out of the media overlay layer, while remote surfaces are put
        // into it in videoStreamAdded.
        _localPreview.setZOrderMediaOverlay(false);
        _localPreviewLayout.addView(_localPreview);
        VideoSessionModel.getInstance().setPreviewView(_localPreview);
        _localPreviewLayout.addView(_closeButtonForLocalPreviewLayout);
        addView(_hdFacesStreamLayout);
        addView(_localPreviewLayout);

        _currentLayout = _hdFacesStreamLayout;
    }
    
    /**
     * Snaps the box to the bottom-right corner at its capped scaled size. This runs synchronously,
     * so it must be called on the UI thread. Example: container 800x600, box 400x225 at scale 1
     * gives x = 400 and y = 375.
     */
    private void moveToDefaultPosition(final FrameLayout layout)
    {
        adjustScaleFactor();

        float newWidth = _currentWidth * _scaleFactor;
        float newHeight = _currentHeight * _scaleFactor;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) newWidth, (int) newHeight);

        layout.setLayoutParams(params);
        layout.setX(getWidth() - newWidth);
        layout.setY(getHeight() - newHeight);
    }

    /**
     * Casting the context means this view must be created with an Activity context, or the cast
     * throws.
     */
    private void runOnUiThread(Runnable runnable)
    {
        Activity activity = (Activity) getContext();
        activity.runOnUiThread(runnable);
    }

    /**
     * Renderer callback that stores the new ratio for the stream and, if that stream is the one
     * displayed, reshapes the box: 3:4 becomes a 300x400 portrait box, leaving portrait restores a
     * 400-wide landscape box, and other ratios keep the width and set height = 400 / ratio. A box
     * docked to the bottom or right edge is then re-docked at its new size.
     */
    public void aspectRatioChanged(long streamId, final int width, final int height)
    {
        Log.debug("HDFaces: aspectRatioChanged: streamId: " + streamId + " " + width + "x" + height);
        
        // A final copy lets the anonymous runnable read the stream id.
        final long finalStreamId = streamId;
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Example: 640x480 gives 1.333 and 480x640 gives exactly 0.75, which matches
                // PORTRAIT_PREVIEW_ASPECT_RATIO under the exact float comparison below.
                float aspectRatio = width * 1.0f / (height * 1.0f);

                // A stream switching to portrait resizes the layout for portrait mode.
                if (aspectRatio != _aspectRatioMap.get(finalStreamId) ||
                    (aspectRatio == PORTRAIT_PREVIEW_ASPECT_RATIO) || 
                    (aspectRatio != _currentAspectRatio))
                {
                    // Reached when the ratio differs from this stream's stored ratio or from the
                    // last current ratio, or is exactly 0.75. A repeated portrait report therefore
                    // always reapplies the portrait size.
                    _aspectRatioMap.put(finalStreamId, aspectRatio);
                    _currentAspectRatio = aspectRatio;

                    // Only the displayed stream resizes the box; a report for any other stream
                    // just updates its stored ratio.
                    if (_videoSurfaceViews.get(finalStreamId).equals(_currentVideoSurfaceView))
                    {
                        // Edge contact is measured before the size changes, so a box docked at the
                        // bottom or right can be re-docked after it grows or shrinks.
                        boolean heightReachedEdge = Math.round(_currentLayout.getY()) + Math.round(_currentLayout.getHeight()) >= getHeight();
                        boolean widthReachedEdge = Math.round(_currentLayout.getX()) + Math.round(_currentLayout.getWidth()) >= getWidth();
                        
                        if (_currentAspectRatio == PORTRAIT_PREVIEW_ASPECT_RATIO)
                        {
                            // 400 / (4/3) = 300 wide and 300 / 0.75 = 400 tall.
                            _currentWidth = DEFAULT_WIDTH / PORTRAIT_SCALE_FACTOR;
                            _currentHeight = _currentWidth / aspectRatio;
                            _scaledForPortrait = true;
                            
                        }
                        else
                        {
                            if (_scaledForPortrait)
                            {
                                // Undoes the portrait narrowing: 300 * 4/3 = 400 wide and 400 /
                                // (4/3) = 300 tall.
                                _currentWidth = _currentWidth * PORTRAIT_SCALE_FACTOR;
                                _currentHeight = _currentWidth / LANDSCAPE_PREVIEW_ASPECT_RATIO;
                                _scaledForPortrait = false;
                            }
                            else
                            {
                                // The width is left as it is; for example, a 16:9 stream gives a
                                // height of 225.
                                _currentHeight = DEFAULT_WIDTH / aspectRatio;
                            }
                        }
                        
                        // Re-docking uses the new unscaled size times the current scale; a box
                        // docked to both edges goes back to the corner.
                        if (widthReachedEdge && heightReachedEdge)
                        {
                            moveToDefaultPosition(_currentLayout);
                        }
                        else if (heightReachedEdge)
                        {
                            _currentLayout.setY(getHeight() - _currentHeight * _scaleFactor);
                        }
                        else if (widthReachedEdge)
                        {
                            _currentLayout.setX(getWidth() - _currentWidth * _scaleFactor);
                        }

                        // Final cap and bounds pass, which also writes the new layout params.
                        adjustSizeAndLocation(_currentLayout);
                    }
                }
            }
        });
    }

    /**
     * Rotation reports are ignored; only aspect ratio changes reshape the box.
     */
    @Override
    public void rotationChanged(long streamId, EVideoStreamRotation rotation)
    {
    }

    /**
     * Shows the preview when no live remote surface is displayed (none yet, or id 0 after removal)
     * and the preference allows these boxes.
     */
    public void cameraShargingStarted()
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                if ((_currentVideoSurfaceView == null || _currentVideoSurfaceView.getId() == 0) && G2MSharedPreferences.getHDFacesEnabled())
                {
                    showLocalPreview(true);
                }
            }
        });
    }

    /**
     * Both branches hide the preview if it is the active box. The final assignment also resets
     * _currentLayout when the preview was not active.
     */
    public void cameraSharingEnded()
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (G2MSharedPreferences.getHDFacesEnabled())
                {
                    if (_currentLayout == _localPreviewLayout)
                    {
                        showLocalPreview(false);
                    }
                }
                else if (_currentLayout == _localPreviewLayout)
                {
                    showLocalPreview(false);
                }

                _currentLayout = _hdFacesStreamLayout;
            }
        });
    }

    /**
     * Takes the connection ids of active speakers and checks three cases in priority order. If the
     * displayed remote participant is speaking, keep or restore that surface. Otherwise, if the
     * camera is shared and the local user is speaking, show the preview. Otherwise, swap in the
     * surface of any speaker that has a stream. The synchronized keyword only covers posting; the
     * body runs later on the UI thread.
     */
    public synchronized void handleSpeakers(final List<Integer> connectionIds)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // If the participant of the current video view is speaking, leave the local preview
                for (Integer connId : connectionIds)
                {
                    // Connection ids with no known participant are skipped.
                    Participant participant = ParticipantModel.getInstance().getParticipantByConnectionId(connId);
                    if (participant != null)
                    {
                        int id = participant.getId();

                        // A surface's view id is the participant id set in videoStreamAdded.
                        // showLocalPreview(false) does nothing when the preview is not active, so
                        // this also just stops when the speaker is already on screen.
                        if (_currentVideoSurfaceView != null && _currentVideoSurfaceView.getId() == id)
                        {
                            showLocalPreview(false);
                            return;
                        }
                    }
                }

                // If the camera is being shared and local preview is not being displayed yet, display it.
                if (VideoSessionModel.getInstance().isCameraBeingShared())
                {
                    // Detect when there is a voice activity from local camera sharer
                    Participant itsMe = ParticipantModel.getInstance().getMe();
                    // The local user counts as speaking through either the VoIP or the PSTN
                    // connection id.
                    if (connectionIds.contains(itsMe.getVoipConnectionId()) ||
                        connectionIds.contains(itsMe.getPstnConnectionId()))
                    {
                        showLocalPreview(true);
                        return;
                    }
                }

                for (Integer connId : connectionIds)
                {
                    Participant participant = ParticipantModel.getInstance().getParticipantByConnectionId(connId);

                    if (participant != null)
                    {
                        int id = participant.getId();

                        // Every speaker surface that matches is swapped in, one after another, so
                        // when several speakers have streams the last match in iteration order is
                        // the one left showing.
                        for (Long key : _videoSurfaceViews.keySet())
                        {
                            VideoSurfaceView view = _videoSurfaceViews.get(key);
                            if (view.getId() == id)
                            {
                                float aspectRatio = _aspectRatioMap.get(key);

                                // Height comes from the stream's stored ratio at default width
                                // (4:3 gives 300); the width is left unchanged.
                                _currentHeight = DEFAULT_WIDTH / aspectRatio;

                                // The outgoing surface is paused and detached, and the incoming
                                // one resumed, only when an outgoing surface is attached.
                                // Otherwise the incoming surface is added without an onResume
                                // call.
                                if ((_currentVideoSurfaceView != null) && (_currentVideoSurfaceView.getParent() != null))
                                {
                                    if (_currentVideoSurfaceView instanceof VideoSurfaceView)
                                    {
                                        _currentVideoSurfaceView.onPause();
                                    }

                                    view.onResume();
                                    _hdFacesStreamLayout.removeView(_currentVideoSurfaceView);
                                    Log.debug("HDFaces: REMOVING VIEW " + _currentVideoSurfaceView.getId());
                                }

                                _currentVideoSurfaceView = view;

                                // Runs synchronously here, since this code is already on the UI
                                // thread, so the size is set before the surface is added.
                                adjustSizeAndLocation(_hdFacesStreamLayout);
                                _hdFacesStreamLayout.addView(_currentVideoSurfaceView);
                                // The surface just added sits above the close button, so the
                                // button is raised again.
                                _closeButtonForHDFacesStreamLayout.setVisibility(View.VISIBLE);
                                _closeButtonForHDFacesStreamLayout.bringToFront();
                                Log.debug("HDFaces: ADDING VIEW " + _currentVideoSurfaceView.getId());
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * _currentLayout is left unchanged, so a later show() brings back the same box.
     */
    public synchronized void hide()
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                _hdFacesStreamLayout.setVisibility(View.GONE);
                _localPreviewLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Used by onTouchEvent on ACTION_DOWN to decide whether a drag starts. Returns false while the
     * stream box is active with no surface. The far edges are the position plus
     * getRight()/getBottom().
     */
    public boolean isTouchOnVideoSurfaceView(int x, int y)
    {
        boolean result = false;

        if ((_currentLayout == null || _currentLayout.getParent() != null) && !((_currentLayout == _hdFacesStreamLayout) && (_currentVideoSurfaceView == null)))
        {
            float x1 = _currentLayout.getX();
            float y1 = _currentLayout.getY();
            float x2 = x1 + _currentLayout.getRight();
            float y2 = y1 + _currentLayout.getBottom();

            if (x >= x1 && x <= x2 && y >= y1 && y <= y2)
            {
                result = true;
            }
        }

        return result;
    }

    /**
     * Either close button turns the preference off, reports the webcam view setting as off to the
     * session model, and shows the toast. The box is not hidden directly here.
     */
    public void onClick(View v)
    {
        if (v == _closeButtonForHDFacesStreamLayout || v == _closeButtonForLocalPreviewLayout)
        {
            G2MSharedPreferences.setHDFacesEnabled(false);

            VideoSessionModel.getInstance().viewWebCamSettingChanged(false);

            showCameraToastMessage();
        }
    }

    /**
     * Records a real orientation change for the next onSizeChanged. If the preview is active,
     * reshapes it to 4:3 in landscape or 3:4 in portrait, pairing the width change with
     * _scaledForPortrait. Example: 400x300 in landscape becomes 300x400 in portrait. The stream
     * box is not reshaped here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        final int newOrientation = newConfig.orientation;

        if (_orientation != newOrientation)
        {
            _orientationChanged = true;
            _orientation  = newOrientation;
        }

        if (_currentLayout == _localPreviewLayout)
        {
            switch (_orientation)
            {
                case Configuration.ORIENTATION_LANDSCAPE:
                    if (_scaledForPortrait)
                    {
                        _currentWidth = _currentWidth * PORTRAIT_SCALE_FACTOR;
                    }
                    _currentHeight = _currentWidth / LANDSCAPE_PREVIEW_ASPECT_RATIO;
                    _scaledForPortrait = false;
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    if (!_scaledForPortrait)
                    {
                        _currentWidth = _currentWidth / PORTRAIT_SCALE_FACTOR;
                    }
                    _currentHeight = _currentWidth / PORTRAIT_PREVIEW_ASPECT_RATIO;
                    _scaledForPortrait = true;
                    break;
            }

            adjustSizeAndLocation(_localPreviewLayout);
        }
    }

    /**
     * Does nothing while the stream box is active with no surface; a pending orientation flag then
     * stays set for a later call. After a rotation it snaps the box to the corner. Otherwise, a
     * height-only change moves the box to keep its place relative to the top or bottom, and a
     * width-only change keeps a right-docked box docked. Both cases end with a deferred cap and
     * bounds pass.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        Log.debug("HDFaces: onSizeChanged( " + w + ", " + h + ", " + oldw + ", " + oldh + " )");

        if (_currentLayout == _hdFacesStreamLayout && _currentVideoSurfaceView == null)
        {
            return;
        }
        else if (_orientationChanged)
        {
            // The device has been rotated. Set the view to the default position.
            _orientationChanged = false;
            // onSizeChanged runs on the UI thread, so the synchronous corner move is allowed here.
            moveToDefaultPosition(_currentLayout);
            return;
        }

        // The first layout reports old sizes of 0, which skips the repositioning.
        if ((_currentLayout != null) && (oldw != 0) && (oldh != 0))
        {
            // Move the layout accordingly
            if ((w == oldw) && (h != oldh))
            {
                // Get the height of the virtual bar
                int virtualBarHeight = Math.abs(h - oldh);

                // On phones only half of the height change is applied
                if (!ApplicationModel.getInstance().isATablet())
                {
                    // Example: a phone height change from 1000 to 1100 gives 100, halved to 50.
                    virtualBarHeight /= 2;
                }

                // When the height grows, a box at the top stays at the top and a box exactly at
                // the old bottom moves to the new bottom. Otherwise the box moves down by the
                // amount. Example: oldh 1000, h 1100, a 300-tall box at y 700 touches 1000, so y
                // becomes 800.
                if ((h > oldh))
                {
                    if (_currentLayout.getY() == 0)
                    {
                        _currentLayout.setY(0);
                    }
                    else if (_currentLayout.getY() + _currentLayout.getHeight() == oldh)
                    {
                        _currentLayout.setY(h - _currentLayout.getHeight());
                    }
                    else
                    {
                        _currentLayout.setY(_currentLayout.getY() + virtualBarHeight);
                    }
                }
                else
                {
                    // When the height shrinks, e.g. from 1100 to 1000 on a phone (amount 50): a
                    // box at y 30 goes to 0. A 300-tall box at y 800 gives 1050 > 1000, so y
                    // becomes 700. Otherwise the box moves up by 50.
                    if (_currentLayout.getY() < virtualBarHeight)
                    {
                        _currentLayout.setY(0);
                    }
                    else if (_currentLayout.getY() + _currentLayout.getHeight() - virtualBarHeight > h)
                    {
                        _currentLayout.setY(h - _currentLayout.getHeight());
                    }
                    else
                    {
                        _currentLayout.setY(_currentLayout.getY() - virtualBarHeight);
                    }
                }
            }
            else if ((h == oldh) && (w != oldw))
            {
                // When the width grows, only a box exactly at the old right edge follows it. When
                // the width shrinks, an overflowing box is pushed left to the new edge.
                if (w > oldw)
                {
                    if (_currentLayout.getX() + _currentLayout.getWidth() == oldw)
                    {
                        _currentLayout.setX(w - _currentLayout.getWidth());
                    }
                }
                else if (_currentLayout.getX() + _currentLayout.getWidth() > w)
                {
                    _currentLayout.setX(w - _currentLayout.getWidth());
                }
            }

            // Post adjustSizeAndLocation() to the message queue so it runs later.
            new Handler().post(new Runnable()
            {
                // The Handler binds to the UI thread's looper because onSizeChanged runs there, so
                // the cap runs after the current message finishes.
                @Override
                public void run()
                {
                    adjustSizeAndLocation(_currentLayout);
                }
            });
        }
    }

    /**
     * Handles at most two pointers and ignores touches while the stream box has no surface. A
     * double tap is checked first. A down inside the box starts PAN; outside, it returns false, so
     * the rest of that gesture is not delivered here. A move in PAN drags with sticky edges, a
     * second finger switches to ZOOM, lifting one finger goes back to PAN, and up or cancel resets
     * to NONE.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        int index = 0;

        boolean result = false;

        if ((_currentLayout != null) && (ev.getPointerCount() <= 2) && !((_currentLayout == _hdFacesStreamLayout) && (_currentVideoSurfaceView == null)))
        {
            // Check double tap first
            if (_gestureDetector.onTouchEvent(ev))
            {
                return true;
            }

            // The check comes before the switch, so the event that sets ZOOM is not itself passed
            // to the detector. While ZOOM is active, move events no longer drag.
            if (_currentAction == Action.ZOOM)
            {
                _scaleDetector.onTouchEvent(ev);
            }

            switch (ev.getAction() & MotionEvent.ACTION_MASK)
            {
                case MotionEvent.ACTION_DOWN:
                    if (isTouchOnVideoSurfaceView((int) ev.getX(0), (int) ev.getY(0)))
                    {
                        _currentAction = Action.PAN;
                    }
                    else
                    {
                        _currentAction = Action.NONE;
                        return false;
                    }

                    break;

                case MotionEvent.ACTION_MOVE:
                    if (_currentAction == Action.PAN)
                    {
                        // Move dialog according to a slide
                        float x = ev.getX(0) - _primaryFloatPoint.x;
                        // Offset from the previous handled event; _primaryFloatPoint was set at
                        // the end of the preceding down or move, so it is present during PAN.
                        float y = ev.getY(0) - _primaryFloatPoint.y;
                        float futureX = x + _currentLayout.getX();
                        float futureY = y + _currentLayout.getY();

                        float borderX = getWidth() - _currentLayout.getWidth();
                        // Example: container 800 wide and box 400 gives borderX 400. A futureX of
                        // 395 is past 390 and snaps to 400, and a futureX of 6 snaps to 0.
                        if (futureX < STICKY_BOARDER_DISTANCE)
                        {
                            _currentLayout.setX(0);
                        }
                        else if (futureX > borderX - STICKY_BOARDER_DISTANCE)
                        {
                            _currentLayout.setX(borderX);
                        }
                        else
                        {
                            _currentLayout.setX(futureX);
                        }

                        float borderY = getHeight() - _currentLayout.getHeight();
                        if (futureY < STICKY_BOARDER_DISTANCE)
                        {
                            _currentLayout.setY(0);
                        }
                        else if (futureY > borderY - STICKY_BOARDER_DISTANCE)
                        {
                            _currentLayout.setY(borderY);
                        }
                        else
                        {
                            _currentLayout.setY(futureY);
                        }
                    }

                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    _currentAction = Action.ZOOM;
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    // With two pointers, abs(i - 1) maps a lifted index 0 to 1 and 1 to 0. The
                    // saved point then follows the finger that stays, so the drag does not jump.
                    index = ev.getActionIndex();
                    index = Math.abs(index - 1);
                    _currentAction = Action.PAN;
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    _currentAction = Action.NONE;
                    return false;

                default:
            }

            // Saved for the next move's offset; after a pointer up it uses the remaining finger.
            _primaryFloatPoint = new PointF(ev.getX(index), ev.getY(index));
            invalidate();
            result = true;
        }

        return result;
    }

    /**
     * This class detects that the user has made a double tap on the view.
     */
    private class DoubleTapDetector extends GestureDetector.SimpleOnGestureListener
    {
        /**
         * Toggles the zoom. If the box spans neither the full width nor the full height, the scale
         * jumps to the largest value that fits; otherwise it returns to 1. Either way the box
         * keeps its center. Example: container 800x600, box 400x300: the factor becomes 2 and
         * deltaX is 400, so x moves left by 200 (not below 0). adjustSizeAndLocation then applies
         * the size and clamps the box inside.
         */
        @Override
        public boolean onDoubleTap(MotionEvent ev)
        {
            if ((_currentLayout.getWidth() != getWidth()) && (_currentLayout.getHeight() != getHeight()))
            {
                // Starting from the maximum float lets adjustScaleFactor settle on the largest
                // factor whose scaled width and height both fit.
                _scaleFactor = Float.MAX_VALUE;
                adjustScaleFactor();

                float deltaX = _currentWidth * _scaleFactor - _currentLayout.getWidth();
                float deltaY = _currentHeight * _scaleFactor - _currentLayout.getHeight();

                // Center the view
                _currentLayout.setX(Math.max(0, _currentLayout.getX() - deltaX / 2));
                _currentLayout.setY(Math.max(0, _currentLayout.getY() - deltaY / 2));
            }
            else
            {
                _scaleFactor = 1.0f;

                // Center the view
                float newWidth = _currentWidth * _scaleFactor;
                float deltaX = _currentLayout.getWidth() - newWidth;
                _currentLayout.setX(_currentLayout.getX() + deltaX / 2);

                float newHeight = _currentHeight * _scaleFactor;
                float deltaY = _currentLayout.getHeight() - newHeight;
                _currentLayout.setY(_currentLayout.getY() + deltaY / 2);
            }

            adjustSizeAndLocation(_currentLayout);

            return true;
        }
    }

    /**
     * This class detects and manages the pinch-to-zoom event.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        /**
         * Multiplies the factor by the detector's per-event scale (1.0 * 1.1 = 1.1). The floor is
         * 0.75 here, and the upper bound comes from adjustScaleFactor inside
         * adjustSizeAndLocation.
         */
        public boolean onScale(ScaleGestureDetector detector)
        {
            // Adjust the scale factor
            float delta = detector.getScaleFactor();
            _scaleFactor *= delta;
            _scaleFactor = Math.max(0.75f, _scaleFactor);

            adjustSizeAndLocation(_currentLayout);

            return true;
        }
    }

    /**
     * Switches to the preview when the stream box is active without a live surface and the camera
     * is shared; otherwise makes the active box visible. showLocalPreview only makes the preview
     * visible when the preference is on.
     */
    public synchronized void show()
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (_currentLayout == _hdFacesStreamLayout && (_currentVideoSurfaceView == null || _currentVideoSurfaceView.getId() == 0) && VideoSessionModel.getInstance().isCameraBeingShared())
                {
                    showLocalPreview(true);
                }
                else
                {
                    _currentLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Inflates the custom toast layout; its message depends on whether camera sharing is on. The
     * toast sits at the bottom, offset upward by 125.
     */
    public void showCameraToastMessage()
    {
        Context context = ApplicationModel.getInstance().getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.camera_toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));

        TextView text = (TextView) layout.findViewById(R.id.camera_toast_message);
        if (G2MSharedPreferences.getCameraSharingState())
        {
            text.setText(R.string.Camera_Toast_Message);
        }
        else
        {
            text.setText(R.string.Camera_Toast_Message_no_webcam_shared);
        }

        Toast toast = new Toast(ApplicationModel.getInstance().getContext());
        toast.setGravity(Gravity.BOTTOM, 0, 125);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();

    }

    /**
     * With true, and only when the stream box is active and the camera is shared, it reshapes for
     * the device orientation, hides the stream box and pauses and detaches its surface. It then
     * places the preview where the stream box was (or at the corner the first time) and makes the
     * preview current. With false, and only when the preview is active, it restores the width,
     * derives the height from the last stream ratio, reattaches a live surface and makes the
     * stream box current again.
     */
    public void showLocalPreview(boolean show)
    {
        if (show)
        {
            if ((_currentLayout != _localPreviewLayout) && VideoSessionModel.getInstance().isCameraBeingShared())
            {
                // Portrait example: width 400 becomes 300 and height 300 / 0.75 = 400.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && !_scaledForPortrait)
                {
                    _currentWidth = _currentWidth / PORTRAIT_SCALE_FACTOR;
                    _scaledForPortrait = true;
                    _currentHeight = _currentWidth / PORTRAIT_PREVIEW_ASPECT_RATIO;
                }
                else if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
                {
                    // In landscape the narrowing is undone (300 becomes 400) and height is 400 /
                    // (4/3) = 300.
                    if (_scaledForPortrait)
                    {
                        _currentWidth = _currentWidth * PORTRAIT_SCALE_FACTOR;
                    }
                    _scaledForPortrait = false;
                    _currentHeight = _currentWidth / LANDSCAPE_PREVIEW_ASPECT_RATIO;
                }

                _hdFacesStreamLayout.setVisibility(View.GONE);

                if ((_currentVideoSurfaceView != null) && (_currentVideoSurfaceView.getParent() != null))
                {
                    _currentVideoSurfaceView.onPause();
                    _hdFacesStreamLayout.removeView(_currentVideoSurfaceView);
                }

                // Keeps the preview surface in the default layer behind the window rather than on
                // top of it.
                _localPreview.setZOrderOnTop(false);

                // _currentLayout is still the stream box here, so the preview takes over that
                // box's position; that is why the reassignment comes last.
                if (_previewPositionInitialized)
                {
                    checkIfTouchingEdge(_localPreviewLayout);
                }
                else
                {
                    // Default position is at the bottom right corner
                    _localPreviewLayout.setX(getWidth() - _currentWidth * _scaleFactor);
                    _localPreviewLayout.setY(getHeight() - _currentHeight * _scaleFactor);
                }

                // With the preference off, the preview still becomes the current box but stays
                // hidden.
                if (G2MSharedPreferences.getHDFacesEnabled())
                {
                    _localPreviewLayout.setVisibility(View.VISIBLE);
                }

                _closeButtonForLocalPreviewLayout.bringToFront();
                _closeButtonForLocalPreviewLayout.setVisibility(View.VISIBLE);
                adjustSizeAndLocation(_localPreviewLayout);
                // Moves the preview layout to the end of the child order so it draws above the
                // stream layout.
                bringChildToFront(_localPreviewLayout);
                _currentLayout = _localPreviewLayout;
            }
        }
        else
        {
            if (_currentLayout == _localPreviewLayout)
            {
                _localPreviewLayout.setVisibility(View.GONE);

                // Undoes the portrait narrowing before the height is recomputed; for example, 300
                // becomes 400, and a 16:9 ratio then gives 225.
                if (_scaledForPortrait)
                {
                    _currentWidth = _currentWidth * PORTRAIT_SCALE_FACTOR;
                    _scaledForPortrait = false;
                }

                _currentHeight = _currentWidth / _currentAspectRatio;

                // Id 0 marks a surface whose stream was removed; such a surface is not resumed or
                // reattached.
                if ((_currentVideoSurfaceView != null) && (_currentVideoSurfaceView.getId() != 0))
                {
                    _currentVideoSurfaceView.onResume();

                    if (_currentVideoSurfaceView.getParent() == null)
                    {
                        _hdFacesStreamLayout.addView(_currentVideoSurfaceView);
                    }

                    // _currentLayout is still the preview box, so the stream box takes over the
                    // preview's position.
                    checkIfTouchingEdge(_hdFacesStreamLayout);
                    adjustSizeAndLocation(_hdFacesStreamLayout);
                    _closeButtonForLocalPreviewLayout.setVisibility(View.GONE);
                    _closeButtonForHDFacesStreamLayout.setVisibility(View.VISIBLE);
                    _closeButtonForHDFacesStreamLayout.bringToFront();
                }

                // The stream box becomes current even when it stays hidden because the preference
                // is off.
                if (G2MSharedPreferences.getHDFacesEnabled())
                {
                    _hdFacesStreamLayout.setVisibility(View.VISIBLE);
                }
                _currentLayout = _hdFacesStreamLayout;
            }
        }
    }

    /**
     * Creates a surface for the new stream through ViewFactory, passing this container, which
     * implements the renderer callback interface. It parses the participant id from the stream's
     * display name; a parse failure lands in the catch and the stream is skipped. The surface and
     * ratio are stored under the stream id. The surface is displayed at once only when no live
     * surface is shown; other streams wait for handleSpeakers.
     */
    @Override
    public void videoStreamAdded(final VideoStream videoStream)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    Log.debug("HDFaces: videoStreamAdded " + videoStream.getStreamId());

                    // Log that HD Faces was used
                    SessionEventBuilder sessionEventBuilder = G2MApplication.getApplication().getSessionEventBuilder();
                    if (sessionEventBuilder != null)
                    {
                        sessionEventBuilder.setHDFacesWasUsed();
                    }

                    VideoSurfaceView view = ViewFactory.create(getContext(), videoStream, HDFacesContainerView.this);

                    // Remote surfaces go into the media overlay layer, unlike the preview surface.
                    view.setZOrderMediaOverlay(true);

                    view.setBackgroundResource(R.drawable.hdfaces_container);

                    // The display name of the stream carries the participant id
                    int id = Integer.valueOf(videoStream.getUserInfo().getDisplayName());
                    // This id is later matched against speaker participant ids; 0 is reserved as
                    // the removed marker.
                    view.setId(id);

                    _videoSurfaceViews.put(videoStream.getStreamId(), view);
                    _aspectRatioMap.put(videoStream.getStreamId(), videoStream.getAspectRatio());
                    // Updated for every added stream, including ones that are not displayed.
                    _currentAspectRatio = videoStream.getAspectRatio();

                    if (_currentVideoSurfaceView == null || _currentVideoSurfaceView.getId() == 0)
                    {
                        _currentVideoSurfaceView = view;

                        Log.debug("HDFaces: aspectRatio = " + videoStream.getAspectRatio());
                        // Example: 16:9 gives 225. With a container of 800x600 at scale 1, the box
                        // is placed at x 400 and y 375 before its size is applied.
                        _currentHeight = DEFAULT_WIDTH / videoStream.getAspectRatio();
                        _hdFacesStreamLayout.setX(getWidth() - _currentWidth * _scaleFactor);
                        _hdFacesStreamLayout.setY(getHeight() - _currentHeight * _scaleFactor);
                        adjustSizeAndLocation(_hdFacesStreamLayout);
                        _hdFacesStreamLayout.addView(_currentVideoSurfaceView);
                        _closeButtonForHDFacesStreamLayout.bringToFront();
                        _closeButtonForHDFacesStreamLayout.setVisibility(View.VISIBLE);
                        // From now on showLocalPreview takes over this box's position instead of
                        // using the corner.
                        _previewPositionInitialized = true;
                        Log.debug("HDFaces: ADDING VIEW " + _currentVideoSurfaceView.getId());
                    }

                    Log.debug("HDFaces: videoMap: " + _videoSurfaceViews.keySet());
                }
                catch (Exception e)
                {
                    Log.error("HDFaces: Error creating a new video view!", e);
                }
            }
        });
    }

    /**
     * If the removed stream is the one displayed, detaches its surface, hides the close button,
     * marks the surface with id 0 and falls back to the preview when the camera is shared.
     * _currentVideoSurfaceView keeps pointing at the detached surface. The map entries for the
     * stream are removed in every case.
     */
    @Override
    public void videoStreamRemoved(final VideoStream videoStream)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // If the removed stream is the displayed one, switch to local preview when the camera is being shared.
                try
                {
                    Log.debug("HDFaces: videoStreamRemoved " + videoStream.getStreamId());

                    VideoSurfaceView videoSurfaceView = _videoSurfaceViews.get(videoStream.getStreamId());

                    if (_currentVideoSurfaceView == videoSurfaceView)
                    {
                        Log.debug("HDFaces: REMOVING VIEW " + _videoSurfaceViews.get(videoStream.getStreamId()).getId());

                        _closeButtonForHDFacesStreamLayout.setVisibility(View.GONE);
                        _hdFacesStreamLayout.removeView(_currentVideoSurfaceView);
                        // Id 0 is what show, cameraShargingStarted, videoStreamAdded and
                        // showLocalPreview test to treat the slot as empty.
                        _currentVideoSurfaceView.setId(0);
                        if (VideoSessionModel.getInstance().isCameraBeingShared() && _currentLayout == _hdFacesStreamLayout)
                        {
                            showLocalPreview(true);
                        }
                    }

                    _videoSurfaceViews.remove(videoStream.getStreamId());
                    _aspectRatioMap.remove(videoStream.getStreamId());

                    Log.debug("HDFaces: videoMap: " + _videoSurfaceViews.keySet());
                }
                catch (Exception e)
                {
                    Log.error("HDFaces: Error removing a video stream!", e);
                }
            }
        });
    }
}
