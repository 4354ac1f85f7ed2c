/*
 * Drives camera capture for a native video engine and forwards connect, disconnect,
 * destination-callback and stats calls to native code. The constructor creates the video directory
 * and has the native side set up the camera and event entries under it before the native engine is
 * built. startSendingVideo opens a camera with a 320x240 YV12 preview. Each preview frame, plus a
 * 3-byte record whenever the computed rotation changes, goes through one single-thread executor
 * into streams at <root>/video/camera1 and <root>/video/events. stopSendingVideo undoes this: it
 * stops listeners and the native share, releases the camera, drops queued writes and closes both
 * streams.
 */
package com.pelvaro.video;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 *  Represeting a Citrix Video engine.
 *  <p/>
 *  This is a singleton class.
 */
public final class VcEngine implements IVcEngine
{
    private static final String TAG = "VcEngine";

    /**
     * Upper bound for the encoding width sent to the native side; the widest supported preview
     * size not above it is chosen.
     */
    private static final int MAX_CAMERA_WIDTH = 640;

    private Camera _camera = null;
    private String _root = null;
    private OutputStream _driverOut;
    /**
     * Created anew by each startSendingVideo and shut down by stopSendingVideo. Being
     * single-threaded, it runs stream opening, frame writes and rotation writes one at a time, in
     * submission order.
     */
    private ExecutorService _executor;

    /**
     * Instance used to monitor orientation changes
     */
    private final OrientationEventListener _orientationEventListener;

    /**
     * Application context
     */
    private Context _context;

    /**
     * Device info/configuration for the selected camera device
     */
    private Camera.CameraInfo _info;

    /**
     * Instance of the callback used to start the preview once the surface exists
     */
    private SurfaceHolder.Callback _surfaceHolderCallback;

    /**
     * Instance of the view used to preview raw camera frames.
     *
     * Used to remove the surface callback when sending stops.
     */
    private SurfaceView _previewView;

    /**
     * Instance of the stream used to write rotation events
     */
    private DataOutputStream _eventsOut;

    /**
     * Preview texture, released when sending stops
     */
    private SurfaceTexture _tex;

    /**
     * The last reported display rotation
     */
    private int _displayRotation;

    public VcEngine(IVcEngineCallbackHandler handler, VcEngineConfig cfg) throws CitrixApiException
    {
        _root = cfg.appPath;

        _context = cfg.context;

        // Runs before construct_native, so the directory and the camera and event entries are
        // registered with the native side before the engine exists.
        _createCameraDevices(_root);

        _orientationEventListener = new OrientationEventListener(_context, SensorManager.SENSOR_DELAY_NORMAL)
        {
            @Override
            public void onOrientationChanged(int orientation)
            {
                // Sensor events can arrive while no camera is open; this check keeps
                // determineDisplayOrientation, which uses _camera and _info, from running then.
                if (_camera != null)
                {
                    determineDisplayOrientation();
                }
            }
        };

        construct_native(handler, cfg.maxCpuLoad, cfg.maxUpStream, cfg.maxDownStream, cfg.useLiveCert, cfg.participantId);
    }

    /**
     * Connect to cluster.
     */
    @Override
    public void connect(String clusterAddr, String roomId, String logonPwd) throws CitrixApiException
    {
        connect_native(clusterAddr, roomId, logonPwd);
    }

    @Override
    public void disconnect() throws CitrixApiException
    {
        disconnect_native();
    }

    @Override
    public void setVideoDestinationCallback(IVideoDestinationCallback destCb) throws CitrixApiException
    {
        setVideoDestinationCallback_native(destCb);
    }

    @Override
    public void removeVideoDestinationCallback() throws CitrixApiException
    {
        removeVideoDestinationCallback_native();
    }

    @Override
    public String getStatsForLogging () throws CitrixApiException
    {
        return getStatsForLogging_native();
    }

   /**
     * <p>
     * Start sending Video.
     * </p>
     */
    @Override
    public void startSendingVideo(final SurfaceView surfaceView, final int id) throws CitrixApiException
    {
        _executor = Executors.newSingleThreadExecutor();

        _startWebcamShareNative();
        _previewView = surfaceView;

        // Only the upper bound is checked here; a negative id reaches Camera.open, whose exception
        // is rethrown below as CitrixApiException.
        if (id >= Camera.getNumberOfCameras())
        {
            throw new CitrixApiException("Invalid camera ID");
        }

        try
        {
            _camera = Camera.open(id);
        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
            throw new CitrixApiException(ex.getMessage());
        }

        // cache camera configuration info
        _info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, _info);

        // Must come before _initializeCapture, which sizes the frame buffers from the preview size
        // set here.
        _configureCamera(_camera);

        try
        {
            // _initializeCapture reads _previewView's holder, so it depends on the assignment made
            // above.
            _initializeCapture(_camera);
        }
        catch (IOException ex)
        {
            Log.d(TAG, ex.getMessage());
            throw new CitrixApiException(ex.getMessage());
        }

        // Frames arrive only in buffers given through addCallbackBuffer. Each buffer is returned
        // after its write, whether or not the write succeeds.
        _camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback()
        {
            @Override
            public void onPreviewFrame(final byte[] data, final Camera camera)
            {
                // Rotation is recomputed for every frame. _displayRotation starts at 0, so an
                // event is queued only when the result differs from the last kept value: a first
                // frame at 90 queues one, and later frames at 90 queue none.
                final int rotation = getDislayRotation();

                if (rotation != _displayRotation)
                {
                    _displayRotation = rotation;
                    _executor.submit(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            writeRotationToEvents(_displayRotation);
                        }
                    });
                }

                _executor.submit(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            _driverOut.write(data);
                        }
                        catch (IOException ex)
                        {
                            Log.e(TAG, ex.getMessage());
                        }
                        camera.addCallbackBuffer(data);
                    }
                });
            }
        });

        // Keeps the preview's display orientation in step with the device for as long as sending
        // lasts.
        _orientationEventListener.enable();

        // Handles a surface that does not exist yet; when the surface is already valid, the
        // executor task below starts the preview itself.
        surfaceView.getHolder().addCallback(_surfaceHolderCallback = new SurfaceHolder.Callback()
        {
            @Override
            public void surfaceCreated(SurfaceHolder holder)
            {
                Log.d(TAG, "Surface Created, starting preview");
                try
                {
                    _camera.setPreviewDisplay(holder);
                    _camera.startPreview();
                }
                catch (IOException ex)
                {
                    Log.e(TAG, ex.getMessage());
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
            {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder)
            {
            }
        });

        // submit within program order
        _executor.submit(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Runs on the executor ahead of the events-stream task queued next, so the
                    // frame stream is opened before the events stream.
                    _initializeOutputStream(id);

                    determineDisplayOrientation();

                    // Starts the preview now only if the surface is already valid; otherwise
                    // surfaceCreated above starts it.
                    if (surfaceView.getHolder().getSurface() != null && surfaceView.getHolder().getSurface().isValid())
                    {
                        _camera.setPreviewDisplay(surfaceView.getHolder());
                        _camera.startPreview();
                    }
                }
                catch (IOException ex)
                {
                    Log.e(TAG, ex.getMessage());
                }
            }
        });

        _executor.submit(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    _initializeEventsStream();
                }
                catch (IOException ex)
                {
                    Log.e(TAG, ex.getMessage());
                }
            }
        });

    }

    /**
     * Get device orientation helper.
     * This value will be 0, 90, 180 or 270. Based on default
     * built in rotation values of the Surface class.
     */
    private int getDeviceOrientation()
    {
        // Maps the display's Surface rotation constant to degrees; any value outside the four
        // cases leaves 0.
        WindowManager wm = (WindowManager)_context.getSystemService(Context.WINDOW_SERVICE);

        int degrees = 0;

        switch (wm.getDefaultDisplay().getRotation())
        {
            case Surface.ROTATION_0:
                degrees = 0;
                break;

            case Surface.ROTATION_90:
                degrees = 90;
                break;

            case Surface.ROTATION_180:
                degrees = 180;
                break;

            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        return degrees;
    }

    /**
     * Determine display rotation relative to portrait orientation
     * This value will be 0, 90, 180 or 270.
     */
    private int getDislayRotation()
    {
        int degrees = 0;

        // Gives the rotation frames need relative to the display. For a back camera with
        // orientation 90 on a display at 90: (90 - 90 + 360) % 360 = 0. For a front camera with
        // orientation 270 at 0: (270 + 0) % 360 = 270, then (360 - 270) % 360 = 90; the second
        // step offsets the front camera's mirroring.
        if (_info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
        {
            degrees = (_info.orientation + getDeviceOrientation()) % 360;
            degrees = (360 - degrees) % 360;
        }
        else
        {
            degrees = (_info.orientation - getDeviceOrientation() + 360) % 360;
        }

        return degrees;
    }

    /**
     * Update display rotation
     * This value will be 0, 90, 180 or 270.
     */
    public void determineDisplayOrientation()
    {
        // Same arithmetic as getDislayRotation, but the result sets the camera's preview display
        // orientation, not the frame stream. Called from the orientation listener and once from
        // the start task on the executor.
        WindowManager wm = (WindowManager)_context.getSystemService(Context.WINDOW_SERVICE);

        int rotation = wm.getDefaultDisplay().getRotation();

        int degrees = 0;

        switch (rotation)
        {
            case Surface.ROTATION_0:
                degrees = 0;
                break;

            case Surface.ROTATION_90:
                degrees = 90;
                break;

            case Surface.ROTATION_180:
                degrees = 180;
                break;

            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result;
        if (_info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
        {
            result = (_info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        }
        else
        {
            result = (_info.orientation - degrees + 360) % 360;
        }

        // Needs _camera and _info set, which startSendingVideo does before enabling the listener
        // and queuing the start task.
        _camera.setDisplayOrientation(result);
    }

    /**
     * Write rotation event to stream
     */
    private void writeRotationToEvents(int rotation)
    {
        // Each event is 3 bytes: a leading 1, then the rotation as a big-endian 16-bit value. For
        // example, 270 is 0x010E and becomes 0x01, 0x01, 0x0E.
        byte data[] = new byte[3];

        data[0] = (byte)1;
        data[1] = (byte)(rotation >> 8);
        data[2] = (byte)(rotation);

        try
        {
            // Errors are only logged, so a failed write loses that event without stopping capture.
            _eventsOut.write(data);
        }
        catch (IOException ex)
        {
            Log.e(TAG, ex.getMessage());
        }
    }

    @Override
    public void stopSendingVideo() throws CitrixApiException
    {
        // Disabled first so sensor events stop calling determineDisplayOrientation while the
        // camera is torn down.
        _orientationEventListener.disable();

        if (_surfaceHolderCallback != null && _previewView != null)
        {
            _previewView.getHolder().removeCallback(_surfaceHolderCallback);
        }

        _stopWebcamShareNative();
        _previewView = null;

        if (_camera != null)
        {
            _camera.stopPreview();
            _camera.setPreviewCallback(null);
            try
            {
                _camera.setPreviewTexture(null);
            }
            catch (IOException ex)
            {
                Log.e(TAG, ex.getMessage());
            }

            // release the texture
            if (_tex != null)
            {
                _tex.release();
                _tex = null;
            }

            _camera.release();
        }

        if (_executor != null)
        {
            // shutdownNow discards queued frame and rotation writes instead of running them, so
            // the streams can be closed right after.
            _executor.shutdownNow();
        }

        _closeStream(_driverOut);
        _closeStream(_eventsOut);

        // Null marks that no capture is running, which the orientation listener checks before
        // touching the camera.
        _camera = null;
    }

    /**
     * Configure the camera frame size and format
     */
    private void _configureCamera(Camera camera)
    {
        Camera.Parameters params = camera.getParameters();

        params.setPreviewSize(320, 240);

        // planar YUV (YV12)
        params.setPreviewFormat(ImageFormat.YV12);

        camera.setParameters(params);
    }

    /**
     * Set the capture configuration from the native camera.
     */
    private void _initializeCapture(Camera camera) throws IOException
    {
        camera.setPreviewDisplay(_previewView.getHolder());

        Camera.Parameters params = camera.getParameters();

        Camera.Size size = params.getPreviewSize();

        // With YV12 at 12 bits per pixel and the 320x240 preview set in _configureCamera, this is
        // 320 * 240 * 12 / 8 = 115200 bytes per buffer.
        int bits = size.width * size.height * ImageFormat.getBitsPerPixel(ImageFormat.YV12) / 8;

        // Create buffers for receiving frames

        for(int i = 0; i < 5; ++i)
        {
            // These five buffers circulate between the camera and the write tasks; while all five
            // wait in the executor queue, the camera has none left and skips frames.
            camera.addCallbackBuffer(new byte[bits]);
        }

        // Set the height and width for the encoding

        List<Camera.Size> sizes = params.getSupportedPreviewSizes();

        // Starts at width 0, so the first supported size no wider than 640 wins, and later sizes
        // replace it only if strictly wider. For example, 1280x720, 640x480 and 320x240 give
        // 640x480; if none qualifies, 0x0 is sent.
        Camera.Size configSize = camera.new Size(0, 0);

        for (Camera.Size s : sizes)
        {
            if (s.width <= MAX_CAMERA_WIDTH && s.width > configSize.width)
            {
                configSize = s;
            }
        }

        // This size can differ from the 320x240 preview size that _configureCamera requested.
        _setCameraConfiguration(configSize.width, configSize.height);
    }

    /**
     * Opens a stream over the capture-pipe for writing video captured from the Camera.
     */
    private void _initializeOutputStream(int deviceId) throws FileNotFoundException
    {
        // Opens the camera1 entry registered by the constructor; called only from the executor
        // task.
        _driverOut = new FileOutputStream(_root + "/video/camera1");
    }

    /**
     * Opens a stream over the events-pipe for writing video configuration events.
     */
    private void _initializeEventsStream() throws FileNotFoundException
    {
        _eventsOut = new DataOutputStream(new FileOutputStream(_root + "/video/events"));
    }

    private void _closeStream(OutputStream out)
    {
        // Null means the stream was never opened, for example when stopping before the start tasks
        // ran.
        if (out == null)
        {
            return;
        }
        try
        {
            out.close();
        }
        catch (IOException ex)
        {
            Log.e(TAG, ex.getMessage());
        }
    }

    private void _createCameraDevices(String root) throws CitrixApiException
    {
        File video = new File(root + "/video");

        // Made only if missing; setExecutable(true, false) grants execute permission on the
        // directory to all users, not just the owner.
        if (!video.exists())
        {
            video.mkdir();
            video.setExecutable(true, false);
        }

        // The native side receives the root first, then creates the camera1 and events entries
        // that _initializeOutputStream and _initializeEventsStream later open.
        _setDeviceRoot(root);
        _createCameraDevice(root + "/video/camera1");
        _createEventStream(root + "/video/events");
    }

    private  native void        construct_native(IVcEngineCallbackHandler handler,
                                             int    maxCpuLoad,
                                             int    maxUpStream,
                                             int    maxDownStream,
                                             boolean useLiveCert,
                                             String participantId)
            throws CitrixApiException;

    private  native void        connect_native(String cluster, String conferenceId, String logonPwd)
            throws CitrixApiException;

    private  native String      getStatsForLogging_native() throws CitrixApiException;

    private  native void        disconnect_native()
            throws CitrixApiException;

    private  native void        setVideoDestinationCallback_native(IVideoDestinationCallback destCb) throws CitrixApiException;

    private  native void        removeVideoDestinationCallback_native() throws CitrixApiException;

    private native void        _startWebcamShareNative();

    private native void        _stopWebcamShareNative();

    private native void        _setDeviceRoot(String root);

    private native void        _createCameraDevice(String path);

    private native void        _setCameraConfiguration(int width, int height);

    private native void        _createEventStream(String path);
};
