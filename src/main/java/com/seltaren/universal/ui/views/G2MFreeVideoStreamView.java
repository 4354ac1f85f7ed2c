/*
 * An overlay drawn above one peer's video renderer that shows connection, camera-off and muted
 * indicators for a VideoStream. The constructor registers this view as the stream's listener and
 * then builds the three child views, each seeded from the stream's current state. The listener
 * callbacks post their updates to this view's message queue, so child views are changed on the
 * thread that owns the view hierarchy rather than on the caller's thread. Size and position are
 * given as percentages of the parent. The same percentages update the renderer, or create it on
 * first use, and also place this view.
 */
package com.seltaren.universal.ui.views;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvaro.gotomeeting.free.rendering.G2MFreeVideoRendererGui;
import com.pelvaro.gotomeeting.free.ui.VideoStream;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.util.ViewIdGenerator;

/**
 * View for VideoStream.  Shows the video stream with metadata.
 * For example, mute state and connection state are displayed.
 */
public class G2MFreeVideoStreamView extends RelativeLayout implements VideoStream.Listener {
    private static final String TAG = "G2MFreeVideoStreamView";

    /**
     * Stream whose state this view mirrors; its renderer is created in
     * updateSizeAndLocationAsPercent and released in removeVideo.
     */
    private VideoStream _videoStream;

    private ImageView _connectionStateImageView;
    private ImageView _videoStateImageView;
    private TextView _audioStateTextView;

    public G2MFreeVideoStreamView(final Context context, VideoStream videoStream) {
        super(context);
        _videoStream = videoStream;
        _videoStream.setListener(this);

        initializeViews(context);
    }

    private void initializeViews(Context context) {

        //// CONNECTION STATE /////////////////////////////////////
        _connectionStateImageView = new ImageView(context);

        // setup params.
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // This default is replaced at once by the state update below for CONNECTING and
        // DISCONNECTED; for CONNECTED the icon is hidden instead.
        _connectionStateImageView.setBackgroundResource(R.drawable.free_icon_connecting);// default to connecting
        _connectionStateImageView.setVisibility(View.VISIBLE);

        // initialize state
        updateVideoStreamViewConnectionState(_videoStream.getConnectionState());

        // Added first, so the later siblings draw above it unless bringToFront raises it.
        this.addView(_connectionStateImageView, params);

        //// VIDEO STATE (centered) /////////////////////////////////////

        _videoStateImageView = new ImageView(context);
        // The id is needed because the mute label is placed ABOVE this icon by id.
        _videoStateImageView.setId(ViewIdGenerator.generateViewId());
        // setup params.
        LayoutParams params1 = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params1.addRule(RelativeLayout.CENTER_IN_PARENT);
        _videoStateImageView.setBackgroundResource(R.drawable.free_icon_remote_webcam_off);
        // Starts hidden; the update below shows it only when the peer's video is off. Because the
        // update runs after the connection state is set, a video-off start also hides a connecting
        // icon.
        _videoStateImageView.setVisibility(View.INVISIBLE);

        // initialize state
        updateVideoStreamViewVideoState(_videoStream.getVideoState());


        this.addView(_videoStateImageView, params1);

        //// Mute State (above video state) /////////////////////////////
        _audioStateTextView = new TextView(context);
        LayoutParams params2 = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Depends on the id assigned to the video-state icon; without it the ABOVE rule would have
        // no anchor.
        params2.addRule(RelativeLayout.ABOVE, _videoStateImageView.getId());
        params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        _audioStateTextView.setGravity(Gravity.CENTER);
        _audioStateTextView.setBackgroundResource(R.drawable.free_remote_peer_muted_background);
        _audioStateTextView.setText(R.string.Muted_Toast_Text);
        _audioStateTextView.setVisibility(View.INVISIBLE);

        // initialize state
        updateVideoStreamViewAudioState(_videoStream.getAudioState());

        this.addView(_audioStateTextView, params2);
    }

    /**
     * True means audio is on, so the label is hidden; false shows the muted label.
     */
    private void updateVideoStreamViewAudioState(boolean audioState) {
        // show the muted label while the peer's audio is off.
        Log.d(TAG, "findme: VideoStream.Listener.onAudioStateChanged: " + audioState);
        _audioStateTextView.setVisibility((audioState == true) ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * CONNECTING and DISCONNECTED swap the drawable, show the icon and raise it above its
     * siblings; CONNECTED only hides it, and any other value changes nothing. A null state throws
     * NullPointerException from the enum switch.
     */
    private void updateVideoStreamViewConnectionState(VideoStream.ConnectionState connectionState) {
        Log.d(TAG, "findme: VideoStream.Listener.onConnectionStateChanged: " + connectionState);

        // Show or hide "No Connection" or "Connecting" icon.
        switch (connectionState) {
            case CONNECTING:
                _connectionStateImageView.setBackgroundResource(R.drawable.free_icon_connecting);
                _connectionStateImageView.setVisibility(View.VISIBLE);
                _connectionStateImageView.bringToFront();
                break;
            case CONNECTED:
                _connectionStateImageView.setVisibility(View.INVISIBLE);
                break;

            case DISCONNECTED:
                _connectionStateImageView.setBackgroundResource(R.drawable.free_icon_no_connection);
                _connectionStateImageView.setVisibility(View.VISIBLE);
                _connectionStateImageView.bringToFront();
                break;
            default:
        }

    }

    /**
     * Video off hides the connection icon and shows the camera-off icon. Video on only hides the
     * camera-off icon and does not restore the connection icon, which stays hidden until the next
     * connection-state change.
     */
    private void updateVideoStreamViewVideoState(boolean videoState) {
        Log.d(TAG, "findme: VideoStream.Listener.onAudioStateChanged: " + videoState);

        if (!videoState) {
            // if video is off, we don't show "connection state" icon.
            _connectionStateImageView.setVisibility(View.INVISIBLE);
        }

        _videoStateImageView.setVisibility((videoState == true) ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Raises the matching renderer as well, so this overlay and its video keep the same stacking
     * order relative to the other streams.
     */
    @Override
    public void bringToFront () {
        super.bringToFront();
        G2MFreeVideoRendererGui.bringRendererToFront(_videoStream.getRenderer());
    }

    /**
     * VideoStream.Listener implementation...
     */

    @Override
    public void onAudioStateChanged(String peerId, final boolean audioState) {
        // Capture the final parameter and apply it later on the view's thread instead of touching
        // child views from the calling thread.
        post(new Runnable() {
            public void run() {
                updateVideoStreamViewAudioState(audioState);
            }
        });
    }

    @Override
    public void onConnectionStateChanged(String peerId, final VideoStream.ConnectionState connectionState) {
        post(new Runnable() {
            public void run() {
                updateVideoStreamViewConnectionState(connectionState);
            }
        });
    }

    @Override
    public void onVideoStateChanged(String peerId, final boolean videoState) {
        post(new Runnable() {
            public void run() {
                updateVideoStreamViewVideoState(videoState);
            }
        });
    }


    // remove the video stream from this view completely.
    public void removeVideo() {
        // Detaches the renderer from the rendering GUI before clearing it from the stream; this
        // overlay view itself stays in place.
        G2MFreeVideoRendererGui.remove(_videoStream.getRenderer());
        _videoStream.removeRenderer();
    }

    /**
     * The x, y, width and height values are percentages of the parent. The first call creates a
     * renderer with isMirror, and later calls only update it, so isMirror has no effect after
     * creation. If creation throws, the error is logged and this view is still resized.
     */
    public void updateSizeAndLocationAsPercent(int x, int y, int width, int height, G2MFreeVideoRendererGui.ScalingType stype, boolean isMirror) {


        // update webrtc view library...
        if (_videoStream.getRenderer() != null) {
            G2MFreeVideoRendererGui.update(
                    _videoStream.getRenderer(),
                    x,  // x %
                    y,  // y %
                    width,   // width %
                    height,   // height %
                    stype);
        } else {
            try {
                _videoStream.setRenderer(G2MFreeVideoRendererGui.create(
                        x,
                        y,
                        width,
                        height,
                        stype,
                        isMirror));
            } catch (Exception e) {
                Log.e(TAG, "failed to create renderer", e);
            }
        }

        // update this view (parent of renderer view) from the parent's size.
        int computed_x = (x * ((ViewGroup)this.getParent()).getWidth()) / 100;
        int computed_y = (y * ((ViewGroup)this.getParent()).getHeight()) / 100;
        int computed_width  = (width * ((ViewGroup)this.getParent()).getWidth()) / 100;
        int computed_height = (height * ((ViewGroup)this.getParent()).getHeight()) / 100;
        this.setX(computed_x);
        this.setY(computed_y);
        // The size goes into new FrameLayout params in pixels, while the position comes from setX
        // and setY rather than from margins.
        this.setLayoutParams(new FrameLayout.LayoutParams(computed_width, computed_height));
    }
}
