/*
 * Runs a camera preview inside a dialog so the user can confirm or cancel sharing their camera.
 * The camera is chosen and test-opened in onResume, held while the fragment is resumed and
 * released in onPause. The preview starts once both an open camera and a surface holder exist,
 * from whichever of onResume or surfaceCreated comes second. Starting a preview sets the display
 * orientation and dialog size, then the widest 4:3 preview size. The hosting activity must
 * implement CameraFragmentListener, which receives errors and sharing-icon updates, and the static
 * helpers add or dismiss the single instance by its "camerafragment" tag.
 */
package com.seltaren.universal.ui.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.models.VideoSessionModel;
import com.seltaren.universal.ui.views.CameraPreviewView;

import java.io.IOException;
import java.util.List;

/**
 * The preview is sized and rotated again on each configuration change, so the dialog follows the
 * device rotation.
 */
public class CameraFragment extends DialogFragment implements View.OnClickListener, SurfaceHolder.Callback
{
   private SurfaceHolder _surfaceHolder;
   private Camera _camera;
   private TextView _cancelCameraPreview;
   private TextView _shareCameraPreview;
   private CameraFragmentListener _cameraListener;
   /**
    * -1 means no usable camera; isCameraAvailable tests for it, and setCameraId sets it when the
    * chosen camera fails to open.
    */
   private int _cameraId = -1;

   /**
    * The host activity must implement this; onAttach throws ClassCastException otherwise.
    */
   public interface CameraFragmentListener {
      void onCameraError();
      void setCameraSharingIconState(boolean isSharing);
      void setCameraSharingIconVisibility(boolean visible);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      // Window features must be requested before the dialog's content is set, so this comes first.
      getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

      View cameraLayout = inflater.inflate(R.layout.camerafragment, container, false);

      _cancelCameraPreview =  (TextView) cameraLayout.findViewById(R.id.cancel_camera_preview);
      _cancelCameraPreview.setOnClickListener(this);

      _shareCameraPreview = (TextView) cameraLayout.findViewById(R.id.share_camera_preview);
      _shareCameraPreview.setOnClickListener(this);

      CameraPreviewView cameraPreview = new CameraPreviewView(getActivity());
      cameraPreview.getHolder().addCallback(this);

      FrameLayout cameraPreviewContainer = (FrameLayout) cameraLayout.findViewById(R.id.camera_preview);
      cameraPreviewContainer.addView(cameraPreview);

      return cameraLayout;
   }

   @Override
   public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
   {
      // Orientation changes of the preview are handled in onConfigurationChanged(Configuration)
   }

   @Override
   public void surfaceCreated(SurfaceHolder holder)
   {
      // The holder is kept only while a camera is open. When the camera opens later, onResume
      // starts the preview itself if a holder is already stored.
      if (_camera != null) {
         _surfaceHolder = holder;
         startCameraPreview();
      }
   }

   @Override
   public void surfaceDestroyed(SurfaceHolder holder)
   {
      // The camera is not released here; it is acquired in onResume() and released in onPause()
      _surfaceHolder = null;
   }

   @Override
   public void onAttach(Activity activity)
   {
      super.onAttach(activity);
      try
      {
         _cameraListener = (CameraFragmentListener) activity;
      }
      catch (ClassCastException e)
      {
         throw new ClassCastException(activity.toString() + " must implement CameraFragmentListener");
      }

      _cameraListener = (CameraFragmentListener) activity;
   }

   @Override
   public void onStart()
   {
      super.onStart();
      // Called after super.onStart(), when the dialog window exists, so setLayout on it takes
      // effect.
      setCameraPreviewDialogSize();
   }

   @Override
   public void onResume()
   {
      super.onResume();

      // The camera is chosen again on every resume, since availability may change while paused.
      setCameraId();
      boolean success = false;
      if (isCameraAvailable())
      {
         try
         {
            _camera = Camera.open(_cameraId);
            success = true;
         }
         catch (Exception e)
         {
            Log.error("Can't open camera with id " + _cameraId, e);
         }
      }

      if (!success)
      {
         // With no camera or a failed open, the dialog closes and the host is told through
         // onCameraError.
         getDialog().dismiss();
         _cameraListener.onCameraError();
      }
      else if (_surfaceHolder != null)
      {
         startCameraPreview();
      }
   }

   @Override
   public void onPause()
   {
      super.onPause();

      // Releasing here frees the device for other apps while paused; the null check covers the
      // case where the share button already released it.
      if (_camera != null) {
         _camera.release();
         _camera = null;
      }
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig)
   {
      super.onConfigurationChanged(newConfig);

      if (_camera != null) {
         determineDisplayOrientation();
      }
   }

   @Override
   public void onClick(View v)
   {
      switch (v.getId())
      {
         case R.id.cancel_camera_preview:
            // The choice is saved in preferences and mirrored on the host's icon before the dialog
            // closes.
            G2MSharedPreferences.setCameraSharingState(false);
            _cameraListener.setCameraSharingIconState(false);
            getDialog().dismiss();
            break;
         case R.id.share_camera_preview:
            G2MSharedPreferences.setCameraSharingState(true);
            _cameraListener.setCameraSharingIconState(true);
            getDialog().dismiss();

            // Android lets only one client hold an open Camera, so this one is released before the
            // camera id is handed to the sharing session.
            _camera.release();
            _camera = null;

            VideoSessionModel.getInstance().startCameraSharing(_cameraId);
            break;
      }
   }

   private Camera.Size determineBestPreviewSize(Camera.Parameters parameters)
   {
      List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
      Camera.Size bestPreviewSize = null;

      // Pick the widest size with a 4:3 aspect ratio
      for (Camera.Size currentPreviewSize : supportedPreviewSizes)
      {
         // Integer division makes this an approximate 4:3 test. For example, 640x480 gives 160 ==
         // 160 and matches, while 1280x720 gives 320 vs 240 and does not.
         boolean matchesAspect = currentPreviewSize.width / 4 == currentPreviewSize.height / 3;
         // Among matching sizes, the widest wins; a null best makes the first match win.
         boolean isLarger = bestPreviewSize == null || currentPreviewSize.width > bestPreviewSize.width;
         if (matchesAspect && isLarger)
         {
            bestPreviewSize = currentPreviewSize;
         }
      }

      if (bestPreviewSize == null)
      {
         // Without any 4:3 size, the first supported size is used, so the list must hold at least
         // one entry.
         bestPreviewSize = supportedPreviewSizes.get(0);
      }

      return bestPreviewSize;
   }

   private boolean isCameraAvailable()
   {
      return _cameraId != -1;
   }

   private void setCameraId()
   {
      // Index 0 is used when there is one camera; with more, the front-facing camera is looked up,
      // and 1 is used if none is found. With no cameras, _cameraId keeps its previous value.
      int numCameras = Camera.getNumberOfCameras();
      if (numCameras > 0)
      {
         if (numCameras == 1)
         {
            _cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
         }
         else if (numCameras > 1)
         {
            _cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < numCameras; i++)
            {
               Camera.getCameraInfo(i, info);
               if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
               {
                  _cameraId = i;
                  break;
               }
            }
         }

         // Try opening the chosen camera, it may be in use elsewhere
         try
         {
            // The camera is opened and released at once, only to check that it can be opened;
            // onResume opens it again for real use.
            Camera c = Camera.open(_cameraId);
            c.release();
         }
         catch (RuntimeException e)
         {
            Log.error(e.getMessage());
            // A failed open marks the camera unavailable, which makes onResume close the dialog.
            _cameraId = -1;
         }
      }
   }

   public void setCameraPreviewDialogSize()
   {
      DisplayMetrics metrics = new DisplayMetrics();
      getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

      int height = metrics.heightPixels;
      int width = metrics.widthPixels;

      int w;
      int h;
      int orientation = getResources().getConfiguration().orientation;

      // Portrait takes 80% of the width and 70% of the height; for example, 1080x1920 gives
      // 864x1344.
      if (orientation == Configuration.ORIENTATION_PORTRAIT)
      {
         w = (width * 8) / 10;
         h = (height * 7) / 10;
      }
      else
      {
         // Landscape uses a 4:3 box based on the screen height; for example, a height of 1080
         // gives 1080x810.
         w = height;
         h = (height * 3) / 4;
      }

      Window window = getDialog().getWindow();
      window.setLayout(w, h);
      window.setGravity(Gravity.CENTER);
   }

   /**
    * Orientation and preview size are set before startPreview, because the preview size is
    * committed while the preview is stopped.
    */
   private synchronized void startCameraPreview()
   {
      determineDisplayOrientation();
      setupCamera();

      try
      {
         _camera.setPreviewDisplay(_surfaceHolder);
         _camera.startPreview();
      }
      catch (IOException e)
      {
         Log.error("Can't start camera preview due to IOException", e);
         // A failed preview is reported to the host, but the dialog is left open.
         _cameraListener.onCameraError();
      }
   }

   public void determineDisplayOrientation()
   {
      /* Rotate the camera preview to match the current display rotation.
         Front-facing cameras are mirrored, so their rotation is compensated.
       */

      setCameraPreviewDialogSize();

      Camera.CameraInfo info = new Camera.CameraInfo();
      Camera.getCameraInfo(_cameraId, info);

      int degrees = 0;
      switch (getActivity().getWindowManager().getDefaultDisplay().getRotation())
      {
         case Surface.ROTATION_0: degrees = 0; break;
         case Surface.ROTATION_90: degrees = 90; break;
         case Surface.ROTATION_180: degrees = 180; break;
         case Surface.ROTATION_270: degrees = 270; break;
      }

      int result;
      if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
         // Example for a front camera mounted at 270 with the display at 90: (270+90)%360 = 0,
         // then (360-0)%360 = 0.
         result = (info.orientation + degrees) % 360;
         result = (360 - result) % 360;  // compensate the mirror
      } else {  // back-facing
         // Example for a back camera mounted at 90 with the display at 0: (90-0+360)%360 = 90;
         // adding 360 keeps the value non-negative before the modulo.
         result = (info.orientation - degrees + 360) % 360;
      }

      _camera.setDisplayOrientation(result);
   }

   public void setupCamera()
   {
      Camera.Parameters parameters = _camera.getParameters();

      // Set the camera preview size based on our min requirements
      Camera.Size previewSize = determineBestPreviewSize(parameters);
      // determineBestPreviewSize always returns a size, so the width and height are read without a
      // null check.
      parameters.setPreviewSize(previewSize.width, previewSize.height);

      // Commit the camera parameters
      _camera.setParameters(parameters);
   }

   /**
    * Adds an instance of a CameraFragment to the supplied FragmentManager
    *
    * @param fm
    *           The FragmentManager to use for adding this fragment
    */
   public static void addCameraFragment(FragmentManager fm)
   {
      // The tag check prevents a second dialog from being shown while one is already added.
      if (fm.findFragmentByTag("camerafragment") == null)
      {
         FragmentTransaction ft = fm.beginTransaction();
         CameraFragment cameraFragment = new CameraFragment();
         cameraFragment.show(ft, "camerafragment");
      }
   }

   /**
    * Dismisses any instance of a CameraFragment from the supplied FragmentManager
    *
    * @param fm
    *           The FragmentManager to use for dismissing any instance of the CameraFragment
    */
   public static void dismissCameraFragment(FragmentManager fm)
   {
      if (fm.findFragmentByTag("camerafragment") != null)
      {
         DialogFragment cameraFragment = (DialogFragment) fm.findFragmentByTag("camerafragment");
         // dismissAllowingStateLoss lets this run even after the activity's state has been saved.
         cameraFragment.dismissAllowingStateLoss();
      }
   }
}
