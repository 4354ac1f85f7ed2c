/*
 * Displays the remote shared screen: a TiledImageAssembler writes the bitmap that a
 * TensileImageView draws, and the fragment relays the assembler's callbacks to that view. The
 * assembler and view are built once per instance and reused when the view is recreated, which is
 * why onCreateView first detaches the view from any earlier parent. The assembler receives updates
 * only between onStart and onStop, while it is registered with ScreenSharingModel. Single-tap
 * confirmations from the view go to the registered Listeners as chrome toggles.
 */
package com.seltaren.universal.ui.fragments;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.seltaren.universal.helpers.ScreenSharingModel;
import com.seltaren.universal.helpers.screencapture.rendering.TiledImageAssembler;
import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.universal.ui.views.TensileImageView;
import com.seltaren.universal.util.ListenersManager;

import roboguice.fragment.RoboFragment;
import roboguice.inject.ContextSingleton;

/**
 * Shows the remote shared screen in a TensileImageView fed by a TiledImageAssembler.
 */
@ContextSingleton
public class ScreenSharingFragment extends RoboFragment implements TiledImageAssembler.IListener, TensileImageView.Listener, View.OnTouchListener {

    /**
     * A ScreenSharingFragment notifies a listener when something observable happened.
     * After creating the ScreenSharingFragment, registering a listener will catch
     * toggle chrome gestures.
     */
    public interface Listener {

        public void toggleChrome();

    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The guard keeps the existing assembler and view when onCreate runs again on the same
        // instance, so the bitmap is not rebuilt. The window pixel format is set before the view
        // is created.
        if (_assembler == null || _screenSharingView == null) {
            // Request RGBA_8888 format (32-bits per pixel).
            WindowManager.LayoutParams attributes = getActivity().getWindow().getAttributes();
            attributes.format = PixelFormat.RGBA_8888;
            getActivity().getWindow().setAttributes(attributes);

            _assembler = new TiledImageAssembler();
            _assembler.registerListener(this);

            // The view wraps the assembler's bitmap, so it draws whatever the assembler writes
            // into it.
            _screenSharingView = new TensileImageView(this.getActivity(), _assembler.getScreenBitmap());
            _screenSharingView.setFocusable(true);
            _screenSharingView.setOnTouchListener(this);
            _screenSharingView.postScaleToFit();
        }

        // This runs on every onCreate and is undone in onDestroy, keeping one view registration
        // per create/destroy cycle.
        _screenSharingView.registerListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // If the previous sharing view(fragment) was destroyed, we must detach screenSharingView from its old parent before we attached it to new fragment
        if (_screenSharingView.getParent() != null) {
            ((ViewGroup) _screenSharingView.getParent()).removeView(_screenSharingView);
        }

        return _screenSharingView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        _screenSharingView.unregisterListener(this);
    }

    @Override
    public void onRemoteScreenSizeChanged(int remoteWidth, int remoteHeight, int localWidth, int localHeight,
            int scaleFactor, int screenInfoPacketsLost) {
        // The view is fitted again after a remote size change; none of the size parameters are
        // used.
        _screenSharingView.postScaleToFit();
    }

    @Override
    public void onShowToast(int resourceId, int duration) {
        Toast.makeText(ApplicationModel.getInstance().getContext(), resourceId, duration).show();
    }

    @Override
    public void onTriggerRender() {
        // postInvalidate queues the redraw on the UI thread, so this callback may arrive from
        // another thread.
        _screenSharingView.postInvalidate();
    }

    @Override
    public void onSingleTouchEventConfirmed() {
        // Listeners are walked while holding the manager's monitor, and null entries are skipped.
        synchronized (_listenersManager) {
            for (Listener listener : _listenersManager) {
                if (listener != null) {
                    listener.toggleChrome();
                }
            }
        }
    }

    /**
     * Pass the touch events to the activity.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The activity's result is returned, so the activity decides whether the touch is
        // consumed.
        return getActivity().onTouchEvent(event);
    }

    public void registerListener(Listener listener) {
        _listenersManager.registerListener(listener);
    }

    public void unregisterListener(Listener listener) {
        _listenersManager.unregisterListener(listener);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The assembler is registered on start and the same instance removed on stop, so it
        // receives screen updates only while the fragment is started.
        ScreenSharingModel.getInstance().addScreenSharingObserver(_assembler);
    }

    @Override
    public void onStop() {
        super.onStop();
        ScreenSharingModel.getInstance().removeScreenSharingObserver(_assembler);
    }

    private final ListenersManager<Listener> _listenersManager = new ListenersManager<Listener>();
    private TiledImageAssembler _assembler;
    private TensileImageView _screenSharingView;
}
