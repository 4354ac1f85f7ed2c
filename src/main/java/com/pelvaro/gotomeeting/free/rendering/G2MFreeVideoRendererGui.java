package com.pelvaro.gotomeeting.free.rendering;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import org.webrtc.VideoRenderer;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Places the video renderers of the free session on one GLSurfaceView, each in a rectangle given
 * in percent of the view, later ones drawn over earlier ones.
 * <p>
 * Plain stand-in for the GL video renderer: it keeps each renderer's place and last frame size, and
 * the surface is only cleared; no frame is drawn.
 */
public class G2MFreeVideoRendererGui implements GLSurfaceView.Renderer {

    public enum ScalingType {
        SCALE_ASPECT_FIT
    }

    /**
     * One renderer's rectangle in percent of the surface, and the size of the last frame it got.
     */
    private static class Renderer implements VideoRenderer.Callbacks {
        int x;
        int y;
        int width;
        int height;
        ScalingType scalingType;
        final boolean mirror;
        int frameWidth;
        int frameHeight;

        Renderer(int x, int y, int width, int height, ScalingType scalingType, boolean mirror) {
            this.mirror = mirror;
            place(x, y, width, height, scalingType);
        }

        void place(int x, int y, int width, int height, ScalingType scalingType) {
            if (x < 0 || x > 100 || y < 0 || y > 100 || width < 0 || width > 100 || height < 0 || height > 100
                    || x + width > 100 || y + height > 100) {
                throw new RuntimeException("Incorrect window parameters.");
            }
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.scalingType = scalingType;
        }

        @Override
        public synchronized void renderFrame(VideoRenderer.I420Frame frame) {
            frameWidth = frame.width;
            frameHeight = frame.height;
            requestRender();
        }

        @Override
        public boolean canApplyRotation() {
            return true;
        }
    }

    private static final List<Renderer> RENDERERS = new ArrayList<>();
    private static GLSurfaceView _surface;

    private G2MFreeVideoRendererGui() {
    }

    /**
     * Renders on the given surface from now on. The callback runs once the surface can draw.
     */
    public static synchronized void setView(GLSurfaceView surface, Runnable eglContextReadyCallback) {
        _surface = surface;
        surface.setEGLContextClientVersion(2);
        surface.setRenderer(new G2MFreeVideoRendererGui());
        surface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        if (eglContextReadyCallback != null) {
            eglContextReadyCallback.run();
        }
    }

    public static synchronized VideoRenderer.Callbacks create(int x, int y, int width, int height, ScalingType scalingType, boolean mirror) {
        if (_surface == null) {
            throw new RuntimeException("Attempt to create a renderer before setting the GLSurfaceView");
        }
        Renderer renderer = new Renderer(x, y, width, height, scalingType, mirror);
        RENDERERS.add(renderer);
        requestRender();
        return renderer;
    }

    public static synchronized void update(VideoRenderer.Callbacks renderer, int x, int y, int width, int height, ScalingType scalingType) {
        for (Renderer placed : RENDERERS) {
            if (placed == renderer) {
                placed.place(x, y, width, height, scalingType);
                requestRender();
            }
        }
    }

    public static synchronized void remove(VideoRenderer.Callbacks renderer) {
        RENDERERS.remove(renderer);
    }

    /**
     * Moves the renderer last in the drawing order.
     */
    public static synchronized void bringRendererToFront(VideoRenderer.Callbacks renderer) {
        if (RENDERERS.remove(renderer)) {
            RENDERERS.add((Renderer) renderer);
            requestRender();
        }
    }

    private static synchronized void requestRender() {
        if (_surface != null) {
            _surface.requestRender();
        }
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }
}
