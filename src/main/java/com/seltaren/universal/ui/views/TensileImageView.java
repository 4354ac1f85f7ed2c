package com.seltaren.universal.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Toast;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.helpers.screencapture.rendering.SharedBitmap;
import com.seltaren.universal.ui.helpers.TensileAnimation;
import com.seltaren.universal.util.AndroidMath;
import com.seltaren.universal.util.ListenersManager;

/**
 * Shows a shared screen-capture bitmap with pan, pinch zoom, fling and double-tap zoom cycling.
 * The transform is kept as a uniform scale plus a translation, with scale clamped between the fit
 * ratio and MAX_SCALE_FACTOR.
 */
public class TensileImageView extends View implements
      Animation.AnimationListener, ViewTreeObserver.OnGlobalLayoutListener
{
   public static interface Listener
   {
      public void onSingleTouchEventConfirmed();
   }

   public static final int DEBUG_FLAG_SHOW_PERFORMANCE_STATS = 0x01;
   public static final int DEBUG_FLAG_DRAW_ARTIFACTS = 0x02;
   public static final int DEBUG_FLAG_NONE = 0x00;

   private static final long FLING_DEADTIME_MS = 100;
   /**
    * Margins are in view pixels and form the thumb region built in updateDimensionalities().
    */
   private static final int MULTI_TOUCH_OTHER_MARGIN = 20;
   private static final int MULTI_TOUCH_THUMB_MARGIN_WIDTH = 25;
   private static final int MULTI_TOUCH_THUMB_MARGIN_HEIGHT = 45;
   private static final int SCALE_TO_FIT_MESSAGE = 0;
   /**
    * At most two view pixels per bitmap pixel.
    */
   private static final float MAX_SCALE_FACTOR = 2.0f;
   private static final float EPSILON = 0.00001f;
   private static final long ANIMATION_DURATION_REBOUND = 200;
   private static final long ANIMATION_DURATION_ZOOM = 350;
   private static final long ANIMATION_DURATION_GENERAL = 400;

   private boolean _lockAnimation;
   /** Debug flags to enable debug features in the view */
   private int _debugFlagsMask = DEBUG_FLAG_NONE;
   private SharedBitmap _screenBitmap;
   private Bitmap _cursorBitmap;

   private int[] _viewLocation = new int[2];
   /** Preallocated matrix for use in onDraw() */
   private Matrix _tempCanvasMatrix = new Matrix();
   /** Preallocated matrix for use in onDraw() */
   private Matrix _tempIntermediateMatrix = new Matrix();
   /** Current view scale matrix */
   private Matrix _scaleMatrix = new Matrix();
   /** Current view translate matrix */
   private Matrix _translateMatrix = new Matrix();
   /** Minimum allowed scaling, set to the fit-screen ratio by scaleToFit() */
   private float _minAllowedScaling = 0.001f;

   /** Target scale matrix for use in animation */
   private Matrix _targetScaleMatrix = new Matrix();
   /** Target translate matrix for use in animation */
   private Matrix _targetTranslateMatrix = new Matrix();
   /** Flag indicating whether animation is in progress. */
   private boolean _isAnimating;

   /** Current view motion mode */
   private MotionMode _motionMode = MotionMode.NONE;
   /** Point indicating the starting multi-touch event point */
   private PointF _touchTranslateStartPoint = new PointF();
   /** Point indicating the current midpoint pivot for scaling */
   private PointF _scalePivotPoint = new PointF();
   /** Distance indicating the the current distance between multi-touch events */
   private float _touchScaleDistance;

   /** Current scale type setting */
   private ZoomMode _currentZoomState = ZoomMode.NONE;
   /** The last double tap point */
   private PointF _doubleTapTouchPoint = new PointF();

   /** The view rect, same as (0, 0, width, height) */
   private Rect _viewRect = new Rect();
   /**
    * Set once a pinch decays to a one-finger pan, so the pan start point is reset only on the
    * first decayed event. It is cleared again by doPinchZoom().
    */
   private boolean _multiTouchDecayedToSingleTouch;
   /**
    * Current relative region within the got-to-meeting screen capture for
    * multi-touch thumb margin handling
    */
   private Region _thumbMarginRegion = new Region();

   private Rect _oldRemoteImageSize = new Rect();
   private Rect _newRemoteImageSize = new Rect();
   /**
    * True when this axis exactly fills the view at fill-screen scale. Panning and flinging along
    * it are blocked in FILLSCREEN.
    */
   private boolean _isFillAxisX;
   private boolean _isFillAxisY;
   private long _flingDeadTimeStart;

   private PointF _multiTouchPoint0 = new PointF();
   private PointF _multiTouchPoint1 = new PointF();

   private static final int _statsFPSCollateMs = 2000;
   private int _statsFPS;
   private int _statsFPSCount;
   private long _statsLastFPSTime;
   private char _statsRenderChar = '-';

   private Paint _paint = new Paint();

   /**
    * The no-argument Handler binds to the Looper of the thread that constructs the view. Posted
    * messages run scaleToFit() there, and unknown message IDs throw.
    */
   private Handler _handler = new Handler()
   {
      public void handleMessage(Message msg)
      {
         switch (msg.what)
         {
         case SCALE_TO_FIT_MESSAGE:
            scaleToFit();
            break;
         default:
            throw new RuntimeException(
                  "TensileImageView::_handler::handleMessage() - unknown message ID: "
                        + msg.what);
         }
      }
   };

   /**
    * The listeners manager that will manage
    * {@link com.seltaren.universal.ui.views.TensileImageView.Listener}
    */
   ListenersManager<Listener> _listenersManager = new ListenersManager<Listener>();

   /** Toast */
   private Toast _currentZoomStateToast;

   private GestureDetector _gestureDetector;

   public TensileImageView(Context context, SharedBitmap screenBitmap)
   {
      super(context);
      initialize(context, screenBitmap);
   }

   @Override
   public void onAnimationEnd(Animation anim)
   {
      // The animation may end outside bounds, so bounding is reapplied once the flags are cleared.
      _isAnimating = false;
      _lockAnimation = false;
      applyTransformBounding();
   }

   @Override
   public void onAnimationRepeat(Animation anim)
   {
   }

   @Override
   public void onAnimationStart(Animation anim)
   {
      _isAnimating = true;
   }

   @Override
   protected void onDraw(Canvas canvas)
   {
      if (_debugFlagsMask != DEBUG_FLAG_NONE)
      {
         // Draw the surrounding area without bounding of the screen capture
         // useful for debugging positioning
         canvas.drawColor(0xFFFF8C00);
      }
      else
      {
         // Draw a black surrounding area around the screen canvas
         canvas.drawColor(0xFF000000);
      }

      // Set the initial drawing matrix to use the Canvas.
      // Matrix should only be modified in onGlobalLayout() or in onDraw().
      _tempCanvasMatrix.set(getMatrix());
      // canvas.setMatrix() replaces the whole canvas matrix rather than adding to it, so the
      // view's on-screen offset from onGlobalLayout() is added back here.
      _tempCanvasMatrix.preTranslate(_viewLocation[0], _viewLocation[1]);

      // Apply the translate then scale matrix to the canvas
      _tempIntermediateMatrix.set(_tempCanvasMatrix);
      // The total transform is canvas · translate · scale. The bitmap is scaled about its own
      // origin first, then shifted in view pixels, so translate values are always in screen
      // pixels.
      _tempIntermediateMatrix.preConcat(_translateMatrix);
      _tempIntermediateMatrix.preConcat(_scaleMatrix);
      canvas.setMatrix(_tempIntermediateMatrix);

      try
      {
         // lock() sits outside the inner try, so an interrupted lock skips unlock(). Once the lock
         // is held, the finally releases it even if drawing throws.
         _screenBitmap.lock();
         try
         {
            if (_screenBitmap.isReady())
            {
               // If necessary, restore the view parameters back to their fit
               // screen zooming
               _screenBitmap.getSize(_newRemoteImageSize);
               // _oldRemoteImageSize starts empty, so the first ready frame always triggers a fit.
               // Any later change in capture size also resets to fit.
               if (!_newRemoteImageSize.equals(_oldRemoteImageSize))
               {
                  _oldRemoteImageSize.set(_newRemoteImageSize);
                  updateDimensionalities();
                  // This replaces the matrices after the canvas matrix for this frame was already
                  // set. The new transform shows on the redraw that animateTransform posts.
                  scaleToFit();
               }

               // Draw the bitmap into the canvas with the current transform
               // matrices
               canvas.drawBitmap(_screenBitmap.get(), 0, 0, _paint);
               // Draw the screen capture cursor at hot spot coordinates
               canvas.drawBitmap(_cursorBitmap,
                     _screenBitmap.getCursorPositionX() - 4,
                     _screenBitmap.getCursorPositionY() - 4, _paint);
            }
         }
         finally
         {
            _screenBitmap.unlock();
         }
      }
      catch (InterruptedException e)
      {
         // Interrupted while waiting for the bitmap lock; skip this frame
      }

      // Draw debug information onto the canvas without scaling
      if (_debugFlagsMask != 0)
      {
         if ((_debugFlagsMask & DEBUG_FLAG_DRAW_ARTIFACTS) != 0)
         {
            float l = Math.max(
                  0.25f * Math.min(canvas.getWidth(), canvas.getHeight()), 20);
            Paint p = new Paint();
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(3);

            // Reset drawing matrix to the Canvas default matrix
            canvas.setMatrix(_tempCanvasMatrix);
            p.setColor(0xFFFF0000);
            canvas.drawLine(-l, 0, l, 0, p);
            p.setColor(0xFF00FF00);
            canvas.drawLine(0, -l, 0, l, p);

            int w = getWidth();
            int h = getHeight();
            p.setColor(0xFF0000FF);
            // Cross-hair at top right corner.
            canvas.drawLine(w - l, 0, w + l, 0, p);
            canvas.drawLine(w, -l, w, l, p);
            // Cross-hair at bottom left corner.
            canvas.drawLine(-l, h, l, h, p);
            canvas.drawLine(0, h - l, 0, h + l, p);
            // Cross-hair at bottom right corner.
            canvas.drawLine(w - l, h, w + l, h, p);
            canvas.drawLine(w, h - l, w, h + l, p);

            // Yellow border around the entire view
            Matrix matrix = new Matrix(_tempCanvasMatrix);
            matrix.preConcat(_translateMatrix);
            canvas.setMatrix(matrix);
            p.setColor(0xFFFFFF00);
            canvas.drawRect(0, 0, w, h, p);

            // Draw cross-hairs at origin in the 'scaled' matrix
            // (boundaries indicate where the max zoom level should be
            matrix.set(_tempCanvasMatrix);
            matrix.preConcat(_translateMatrix);
            matrix.preConcat(_scaleMatrix);
            canvas.setMatrix(matrix);

            p.setStrokeWidth(5);
            p.setColor(0xFFFF0000);
            canvas.drawLine(-l, 0, l, 0, p);
            p.setColor(0xFF00FF00);
            canvas.drawLine(0, -l, 0, l, p);

            // Draw dots at important points, in the canvas coordinates
            // (untransformed)
            canvas.setMatrix(_tempCanvasMatrix);
            p.setStyle(Paint.Style.FILL_AND_STROKE);
            p.setColor(0xFFFF00FF);
            canvas.drawCircle(_scalePivotPoint.x, _scalePivotPoint.y, 14, p);
            p.setColor(0xFF00FFFF);
            canvas.drawCircle(_touchTranslateStartPoint.x,
                  _touchTranslateStartPoint.y, 14, p);
            p.setStyle(Paint.Style.STROKE);
            p.setColor(0xFF444444);
            canvas.drawCircle(_doubleTapTouchPoint.x, _doubleTapTouchPoint.y,
                  14, p);

            // Draw multi-touch finger indicators
            p.setStyle(Paint.Style.FILL_AND_STROKE);
            p.setColor(0xFFFF0000);
            canvas.drawCircle(_multiTouchPoint0.x, _multiTouchPoint0.y, 7, p);
            canvas.drawCircle(_multiTouchPoint1.x, _multiTouchPoint1.y, 7, p);

            // Draw view margins
            p.setColor(0xFFFFFFFF);
            p.setStrokeWidth(2);
            p.setStyle(Paint.Style.STROKE);
            canvas.drawRect(0, getHeight() - MULTI_TOUCH_THUMB_MARGIN_HEIGHT,
                  MULTI_TOUCH_THUMB_MARGIN_WIDTH, getHeight(), p);
            canvas.drawRect(getWidth() - MULTI_TOUCH_THUMB_MARGIN_WIDTH,
                  getHeight() - MULTI_TOUCH_THUMB_MARGIN_HEIGHT, getWidth(),
                  getHeight(), p);
            canvas.drawRect(MULTI_TOUCH_THUMB_MARGIN_WIDTH, getHeight()
                  - MULTI_TOUCH_OTHER_MARGIN, getWidth()
                  - MULTI_TOUCH_THUMB_MARGIN_WIDTH, getHeight(), p);

         }

         if ((_debugFlagsMask & DEBUG_FLAG_SHOW_PERFORMANCE_STATS) != 0)
         {
            // Update FPS statistics every N ms
            _statsFPSCount++;
            long curTime = System.currentTimeMillis();
            if (curTime - _statsLastFPSTime >= _statsFPSCollateMs)
            {
               // Integer frames per second over the last window, for example 90 frames in 2000 ms
               // gives 45. The first window is measured from time 0, so it reads near zero.
               _statsFPS = (int) (_statsFPSCount / ((curTime - _statsLastFPSTime) / (float) 1000));
               _statsFPSCount = 0;
               _statsLastFPSTime = curTime;
            }

            // Reset drawing matrix to the Canvas default matrix
            canvas.setMatrix(_tempCanvasMatrix);

            // Draw current FPS in corner
            Paint p = new Paint();
            p.setStyle(Paint.Style.FILL_AND_STROKE);
            p.setColor(0xFFFF0000);
            p.setTypeface(Typeface.MONOSPACE);
            p.setTextSize(18);
            p.setFakeBoldText(true);
            canvas.drawText(String.format("FPS: %2dfps / %dms  %c", _statsFPS,
                  _statsFPSCollateMs, _statsRenderChar), 10, 20, p);
            canvas.drawText(String.format("Motion: %s", _motionMode.toString()),
                  10, 40, p);
            canvas.drawText(
                  String.format("  Zoom: %s", _currentZoomState.toString()),
                  10, 60, p);
            canvas.drawText(
                  String.format("  Anim: %5s  (lock: %5s)",
                        Boolean.toString(_isAnimating),
                        Boolean.toString(_lockAnimation)), 10, 80, p);

            p.setTextSize(14);
            canvas.drawText(String.format("s %s", _scaleMatrix.toShortString()),
                  10, 100, p);
            canvas.drawText(
                  String.format("t %s", _translateMatrix.toShortString()), 10,
                  120, p);
            canvas.drawText(
                  String.format("R %s", _tempIntermediateMatrix.toShortString()),
                  10, 140, p);

            // The character advances once per drawn frame, so a moving spinner shows redraws are
            // happening.
            if (_statsRenderChar == '-')
            {
               _statsRenderChar = '\\';
            }
            else if (_statsRenderChar == '\\')
            {
               _statsRenderChar = '|';
            }
            else if (_statsRenderChar == '|')
            {
               _statsRenderChar = '/';
            }
            else if (_statsRenderChar == '/')
            {
               _statsRenderChar = '-';
            }
         }
      }
   }

   /*
    * (non-Javadoc)
    * @see
    * android.view.ViewTreeObserver.OnGlobalLayoutListener#onGlobalLayout()
    */
   @Override
   synchronized public void onGlobalLayout()
   {
      // The location is recomputed on every layout pass.
      _viewLocation[0] = _viewLocation[1] = 0;
      getLocationOnScreen(_viewLocation);
   }

   @Override
   protected void onSizeChanged(int w, int h, int oldw, int oldh)
   {
      super.onSizeChanged(w, h, oldw, oldh);

      _viewRect.set(0, 0, w, h);
      updateDimensionalities();
      // Cleared first because animateTransform(float...) does nothing while _isAnimating is set,
      // which would skip the re-bounding below.
      cancelCurrentAnimation();

      // Setup the canvas to a logical state (correct bounding in new view
      // dimensions)
      if (_currentZoomState == ZoomMode.FITSCREEN)
      {
         scaleToFit();
      }
      else if (_currentZoomState == ZoomMode.FILLSCREEN)
      {
         // The old view centre is the anchor, so the zoom mode is reapplied around what was
         // centred before the resize.
         scaleToFillScreen(oldw / (float) 2, oldh / (float) 2);
      }
      else if (_currentZoomState == ZoomMode.ACTUALSIZE)
      {
         scaleToActualSize(oldw / (float) 2, oldh / (float) 2);
      }
      else
      {
         applyTransformBounding();
      }
   }

   @Override
   public boolean onTouchEvent(MotionEvent ev)
   {
      boolean result = true;

      // When the detector consumes an event, such as a recognised double tap or confirmed single
      // tap, the raw handlers are skipped for it.
      if (!_gestureDetector.onTouchEvent(ev))
      {
         switch (ev.getAction() & MotionEvent.ACTION_MASK)
         {
         case MotionEvent.ACTION_DOWN:
            handleTouchDown(ev);
            break;
         case MotionEvent.ACTION_UP:
            handleTouchUp(ev);
            break;
         case MotionEvent.ACTION_MOVE:
            handleTouchMove(ev);
            break;
         case MotionEvent.ACTION_POINTER_DOWN:
            handleMultiTouchDown(ev);
            break;
         case MotionEvent.ACTION_POINTER_UP:
            handleMultiTouchUp(ev);
            break;
         // Unlisted actions such as ACTION_CANCEL return false and leave _motionMode unchanged.
         default:
            result = false;
            break;
         }
      }

      return result;
   }

   private void animateTransform(float scaleX1, float scaleY1, float transX1,
         float transY1, long duration, boolean bounding)
   {
      // Target matrices are only rebuilt and applied when no animation is running.
      if (!_isAnimating)
      {
         _targetScaleMatrix.setScale(scaleX1, scaleY1);
         _targetTranslateMatrix.setTranslate(transX1, transY1);

         animateTransform(_targetScaleMatrix, _targetTranslateMatrix, duration,
               bounding);
      }
   }

   private void animateTransform(Matrix scaleFrom, Matrix translateFrom,
         long duration, boolean bounding)
   {
      // Replace current members of the view with the new values, this method is
      // only permitted to be used with
      // the intention of replacing the current matrixes with these values
      _scaleMatrix.set(scaleFrom);
      // This replaces the current transform immediately. postInvalidate() also works when called
      // off the UI thread.
      _translateMatrix.set(translateFrom);
      postInvalidate();
   }

   /**
    * This method will verify and apply bounding parameters to the canvas
    * transform, clipping the canvas to reasonable parameters.
    */
   private void applyBounding(Matrix scaleMatrix, Matrix translateMatrix)
   {
      Rect remoteImageSize = new Rect();
      _screenBitmap.getSize(remoteImageSize);

      // Get the bitmap width and height in the current canvas context
      float remoteWidth = (float) remoteImageSize.width();
      float remoteHeight = (float) remoteImageSize.height();
      // Match the proportions
      float localWidth = (float) getWidth();
      float localHeight = (float) getHeight();
      // Ensure dimensionality is non-zero
      if (remoteWidth == 0)
      {
         remoteWidth = 1;
      }
      if (remoteHeight == 0)
      {
         remoteHeight = 1;
      }

      Matrix newMatrix = new Matrix();
      newMatrix.preConcat(translateMatrix);
      newMatrix.preConcat(scaleMatrix);
      float v[] = new float[9];
      newMatrix.getValues(v);

      if (v[Matrix.MSCALE_X] == 0)
      {
         v[Matrix.MSCALE_X] = 1.f;
      }
      if (v[Matrix.MSCALE_Y] == 0)
      {
         v[Matrix.MSCALE_Y] = 1.f;
      }

      // Clamp the horizontal scaling and apply the same factor to both axes
      float scaleFactor = 1.f;
      float scaling = v[Matrix.MSCALE_X];
      if (v[Matrix.MSCALE_X] < _minAllowedScaling)
      {
         scaleFactor = _minAllowedScaling / v[Matrix.MSCALE_X];
         scaling = _minAllowedScaling;
      }
      else if (v[Matrix.MSCALE_X] > MAX_SCALE_FACTOR)
      {
         scaleFactor = MAX_SCALE_FACTOR / v[Matrix.MSCALE_X];
         scaling = MAX_SCALE_FACTOR;
      }
      // The clamp factor is applied about the current pinch pivot, so the point between the
      // fingers stays fixed while scale is limited. Only the X scale is tested, and Y gets the
      // same factor.
      newMatrix.postScale(scaleFactor, scaleFactor, _scalePivotPoint.x, _scalePivotPoint.y);
      newMatrix.getValues(v);

      float deltaX = 0, deltaY = 0;
      final float widthRatio = localWidth / remoteWidth;
      final float heightRatio = localHeight / remoteHeight;
      final float maxRatio = Math.max(widthRatio, heightRatio);
      final float minRatio = Math.min(widthRatio, heightRatio);
      // The image is smaller than the view on at least one axis. It is centred on the axis with
      // slack, and zeroing the local translation value keeps the clamp below from overriding that
      // centring delta.
      if (scaling < maxRatio)
      {
         // Handle width/horizontal centering
         if (widthRatio > heightRatio)
         {
            float centerXOffset = (localWidth / 2)
                  - ((remoteWidth * scaling) / 2);
            deltaX = -v[Matrix.MTRANS_X] + centerXOffset;
            v[Matrix.MTRANS_X] = 0;
         }
         // Handle height/vertical centering
         else if (heightRatio > widthRatio)
         {
            float centerYOffset = (localHeight / (float) 2)
                  - ((remoteHeight * scaling) / (float) 2);
            deltaY = -v[Matrix.MTRANS_Y] + centerYOffset;
            v[Matrix.MTRANS_Y] = 0;
         }

         // The tolerance lets float rounding near the fit ratio still count as fit screen. This
         // changes _currentZoomState as a side effect.
         if (scaling - minRatio <= EPSILON)
         {
            _currentZoomState = ZoomMode.FITSCREEN;
         }
      }

      int minBoundX = 0;
      // Allowed translation range per axis. If the scaled image is wider than the view, the range
      // becomes [view - image, 0]. For a 1000-wide view and a 1600-wide image at scale 1, that is
      // [-600, 0].
      int maxBoundX = (int) (localWidth - (remoteWidth * scaling));
      if (maxBoundX < 0)
      {
         minBoundX = maxBoundX;
         maxBoundX = 0;
      }
      int minBoundY = 0;
      int maxBoundY = (int) (localHeight - (remoteHeight * scaling));
      if (maxBoundY < 0)
      {
         minBoundY = maxBoundY;
         maxBoundY = 0;
      }

      if (v[Matrix.MTRANS_X] < minBoundX)
      {
         deltaX = minBoundX - v[Matrix.MTRANS_X];
      }
      else if (v[Matrix.MTRANS_X] > maxBoundX)
      {
         deltaX = maxBoundX - v[Matrix.MTRANS_X];
      }
      if (v[Matrix.MTRANS_Y] < minBoundY)
      {
         deltaY = minBoundY - v[Matrix.MTRANS_Y];
      }
      else if (v[Matrix.MTRANS_Y] > maxBoundY)
      {
         deltaY = maxBoundY - v[Matrix.MTRANS_Y];
      }

      newMatrix.postTranslate(deltaX, deltaY);
      newMatrix.getValues(v);

      float targetScalingX = v[Matrix.MSCALE_X];
      float targetScalingY = v[Matrix.MSCALE_Y];
      float targetTranslateX = v[Matrix.MTRANS_X];
      float targetTranslateY = v[Matrix.MTRANS_Y];

      scaleMatrix.setScale(targetScalingX, targetScalingY);
      translateMatrix.setTranslate(targetTranslateX, targetTranslateY);
   }

   private void applyTransformBounding()
   {
      // Define matrix and variable used to apply the bounding of the screen
      // capture
      Rect remoteImageSize = new Rect();
      _screenBitmap.getSize(remoteImageSize);

      // Get the bitmap width and height in the current canvas context
      float remoteWidth = (float) remoteImageSize.width();
      float remoteHeight = (float) remoteImageSize.height();
      // Match the proportions
      float localWidth = getWidth();
      float localHeight = getHeight();
      // Ensure dimensionality is non-zero
      if (remoteWidth == 0)
      {
         remoteWidth = 1;
      }
      if (remoteHeight == 0)
      {
         remoteHeight = 1;
      }

      Matrix newMatrix = new Matrix();
      newMatrix.preConcat(_translateMatrix);
      newMatrix.preConcat(_scaleMatrix);
      float v[] = new float[9];
      newMatrix.getValues(v);

      if (v[Matrix.MSCALE_X] == 0)
      {
         v[Matrix.MSCALE_X] = 1.f;
      }
      if (v[Matrix.MSCALE_Y] == 0)
      {
         v[Matrix.MSCALE_Y] = 1.f;
      }

      float source_scaleX = v[Matrix.MSCALE_X];
      float source_scaleY = v[Matrix.MSCALE_Y];
      float source_translateX = v[Matrix.MTRANS_X];
      float source_translateY = v[Matrix.MTRANS_Y];

      // Clamp the horizontal scaling and apply the same factor to both axes
      float scaleFactor = 1.f;
      float scaling = v[Matrix.MSCALE_X];
      if (v[Matrix.MSCALE_X] < _minAllowedScaling)
      {
         scaleFactor = _minAllowedScaling / v[Matrix.MSCALE_X];
         scaling = _minAllowedScaling;
      }
      else if (v[Matrix.MSCALE_X] > MAX_SCALE_FACTOR)
      {
         scaleFactor = MAX_SCALE_FACTOR / v[Matrix.MSCALE_X];
         scaling = MAX_SCALE_FACTOR;
      }
      newMatrix.postScale(scaleFactor, scaleFactor, _scalePivotPoint.x, _scalePivotPoint.y);
      newMatrix.getValues(v);

      float deltaX = 0, deltaY = 0;
      final float widthRatio = localWidth / remoteWidth;
      final float heightRatio = localHeight / remoteHeight;
      final float maxRatio = Math.max(widthRatio, heightRatio);
      final float minRatio = Math.min(widthRatio, heightRatio);
      if (scaling < maxRatio)
      {
         // Handle width/horizontal centering
         if (widthRatio > heightRatio)
         {
            float centerXOffset = (localWidth / 2)
                  - ((remoteWidth * scaling) / 2);
            deltaX = -v[Matrix.MTRANS_X] + centerXOffset;
            v[Matrix.MTRANS_X] = 0;
         }
         // Handle height/vertical centering
         else if (heightRatio > widthRatio)
         {
            float centerYOffset = (localHeight / (float) 2)
                  - ((remoteHeight * scaling) / (float) 2);
            deltaY = -v[Matrix.MTRANS_Y] + centerYOffset;
            v[Matrix.MTRANS_Y] = 0;
         }

         if (scaling - minRatio <= EPSILON)
         {
            _currentZoomState = ZoomMode.FITSCREEN;
         }
      }

      // Get the boundary points for the matrix contents
      int minBoundX = 0;
      int maxBoundX = (int) (localWidth - (remoteWidth * scaling));
      if (maxBoundX < 0)
      {
         minBoundX = maxBoundX;
         maxBoundX = 0;
      }
      int minBoundY = 0;
      int maxBoundY = (int) (localHeight - (remoteHeight * scaling));
      if (maxBoundY < 0)
      {
         minBoundY = maxBoundY;
         maxBoundY = 0;
      }

      if (v[Matrix.MTRANS_X] < minBoundX)
      {
         deltaX = minBoundX - v[Matrix.MTRANS_X];
      }
      else if (v[Matrix.MTRANS_X] > maxBoundX)
      {
         deltaX = maxBoundX - v[Matrix.MTRANS_X];
      }
      if (v[Matrix.MTRANS_Y] < minBoundY)
      {
         deltaY = minBoundY - v[Matrix.MTRANS_Y];
      }
      else if (v[Matrix.MTRANS_Y] > maxBoundY)
      {
         deltaY = maxBoundY - v[Matrix.MTRANS_Y];
      }

      newMatrix.postTranslate(deltaX, deltaY);
      newMatrix.getValues(v);

      float targetScalingX = v[Matrix.MSCALE_X];
      float targetScalingY = v[Matrix.MSCALE_Y];
      float targetTranslateX = v[Matrix.MTRANS_X];
      float targetTranslateY = v[Matrix.MTRANS_Y];
      // Exact float comparison. Nothing is applied or redrawn when bounding leaves the transform
      // unchanged.
      if (source_scaleX != targetScalingX || source_scaleY != targetScalingY
            || source_translateX != targetTranslateX
            || source_translateY != targetTranslateY)
      {
         animateTransform(targetScalingX, targetScalingY, targetTranslateX,
               targetTranslateY, ANIMATION_DURATION_REBOUND, true);
      }
   }

   /**
    * Flags are reset directly so later animateTransform calls are not skipped as still animating.
    */
   private void cancelCurrentAnimation()
   {
      // Stop any existing animations and set the current bitmap state
      clearAnimation();
      // However, the next apply* call may override this animation
      _isAnimating = false;
      _lockAnimation = false;
   }

   /**
    * Executes a fling over the canvas.
    * 
    * @param velocityX
    *           The X-velocity of the fling motion.
    * @param velocityY
    *           The Y-velocity of the fling motion.
    */
   private void doFling(float velocityX, float velocityY)
   {
      if (!_isAnimating)
      {
         // Create and apply a baseline fling motion
         float maxV = (float) Math.sqrt(velocityX * velocityX + velocityY
               * velocityY);
         // Zero velocity would divide by zero. The speed is set to 1, which gives zero travel.
         if (maxV == 0)
         {
            maxV = 1;
         }
         float normalVX = velocityX / maxV;
         float normalVY = velocityY / maxV;
         final float BASE_PX_PER_MS = (float) 0.3;
         float deltaP = (maxV * BASE_PX_PER_MS) / 2;
         _targetScaleMatrix.set(_scaleMatrix);
         _targetTranslateMatrix.set(_translateMatrix);
         _targetTranslateMatrix.postTranslate(normalVX * deltaP, deltaP
               * normalVY);

         // Create and apply bounding to the fling motion if necessary
         Rect remoteImageSize = new Rect();
         _screenBitmap.getSize(remoteImageSize);

         float remoteWidth = (float) remoteImageSize.width();
         float remoteHeight = (float) remoteImageSize.height();
         float localWidth = (float) getWidth();
         float localHeight = (float) getHeight();
         Matrix newMatrix = new Matrix();
         newMatrix.preConcat(_targetTranslateMatrix);
         newMatrix.preConcat(_scaleMatrix);
         float v[] = new float[9];
         newMatrix.getValues(v);

         float scaleX = v[Matrix.MSCALE_X];
         newMatrix.getValues(v);

         // Get the boundary points for the matrix contents
         int minBoundX = 0;
         int maxBoundX = (int) (localWidth - (remoteWidth * scaleX));
         if (maxBoundX < 0)
         {
            minBoundX = maxBoundX;
            maxBoundX = 0;
         }
         int minBoundY = 0;
         int maxBoundY = (int) (localHeight - (remoteHeight * scaleX));
         if (maxBoundY < 0)
         {
            minBoundY = maxBoundY;
            maxBoundY = 0;
         }

         // In fill-screen mode, the axis the image exactly fills has its velocity zeroed once the
         // target passes a bound. The other axis keeps its full velocity.
         if (v[Matrix.MTRANS_X] < minBoundX)
         {
            // Prevent any more motion in this dimensionality if we are fill X
            // screen
            if (_isFillAxisX)
            {
               if (_currentZoomState == ZoomMode.FILLSCREEN)
               {
                  velocityX = 0;
               }
            }
         }
         else if (v[Matrix.MTRANS_X] > maxBoundX)
         {
            // Prevent any more motion in this dimensionality if we are fill X
            // screen
            if (_isFillAxisX)
            {
               if (_currentZoomState == ZoomMode.FILLSCREEN)
               {
                  velocityX = 0;
               }
            }
         }
         if (v[Matrix.MTRANS_Y] < minBoundY)
         {
            // Prevent any more motion in this dimensionality if we are fill Y
            // screen
            if (_isFillAxisY)
            {
               if (_currentZoomState == ZoomMode.FILLSCREEN)
               {
                  velocityY = 0;
               }
            }
         }
         else if (v[Matrix.MTRANS_Y] > maxBoundY)
         {
            // Prevent any more motion in this dimensionality if we are fill Y
            // screen
            if (_isFillAxisY)
            {
               if (_currentZoomState == ZoomMode.FILLSCREEN)
               {
                  velocityY = 0;
               }
            }
         }

         // Eliminate any over-extent motion in the fling to account for the
         // 'last image' handling
         maxV = (float) Math.sqrt(velocityX * velocityX + velocityY * velocityY);
         if (maxV == 0)
         {
            maxV = 1;
         }
         normalVX = velocityX / maxV;
         normalVY = velocityY / maxV;
         deltaP = (maxV * BASE_PX_PER_MS) / 2;
         _targetTranslateMatrix.set(_translateMatrix);
         _targetTranslateMatrix.postTranslate(normalVX * deltaP, deltaP
               * normalVY);

         // The animation runs from the current matrices to the targets. The scale target equals
         // the current scale, so a fling only pans. This view is the listener, so _isAnimating
         // follows start and end.
         TensileAnimation flingAnimation = new TensileAnimation(_scaleMatrix,
               _translateMatrix,
               _targetScaleMatrix, _targetTranslateMatrix);
         flingAnimation.setAnimationListener(this);
         flingAnimation.setInterpolator(new DecelerateInterpolator());
         flingAnimation.setDuration(ANIMATION_DURATION_GENERAL);
         startAnimation(flingAnimation);
      }
   }

   private void doPan(float x, float y)
   {
      float deltaX = x - _touchTranslateStartPoint.x;
      float deltaY = y - _touchTranslateStartPoint.y;

      Matrix newMatrix = new Matrix();
      newMatrix.preConcat(_translateMatrix);
      newMatrix.preTranslate(deltaX, deltaY);
      newMatrix.preConcat(_scaleMatrix);

      Rect remoteImageSize = new Rect();
      _screenBitmap.getSize(remoteImageSize);

      // Get the bitmap width and height in the current canvas context
      float remoteWidth = (float) remoteImageSize.width();
      float remoteHeight = (float) remoteImageSize.height();
      // Match the proportions
      float localWidth = (float) getWidth();
      float localHeight = (float) getHeight();
      // Ensure dimensionality is non-zero
      if (remoteWidth == 0)
      {
         remoteWidth = 1;
      }
      if (remoteHeight == 0)
      {
         remoteHeight = 1;
      }

      float v[] = new float[9];
      newMatrix.getValues(v);
      float scaleX = v[Matrix.MSCALE_X];
      newMatrix.getValues(v);

      float dX = 0;
      float dY = 0;

      final float widthRatio = localWidth / remoteWidth;
      final float heightRatio = localHeight / remoteHeight;
      final float maxRatio = Math.max(widthRatio, heightRatio);
      final float minRatio = Math.min(widthRatio, heightRatio);
      if (scaleX < maxRatio)
      {
         // Handle width/horizontal centering
         if (widthRatio > heightRatio)
         {
            float centerXOffset = (localWidth / 2)
                  - ((remoteWidth * scaleX) / 2);
            dX = -v[Matrix.MTRANS_X] + centerXOffset;
            v[Matrix.MTRANS_X] = 0;
         }
         // Handle height/vertical centering
         else if (heightRatio > widthRatio)
         {
            float centerYOffset = (localHeight / (float) 2)
                  - ((remoteHeight * scaleX) / (float) 2);
            dY = -v[Matrix.MTRANS_Y] + centerYOffset;
            v[Matrix.MTRANS_Y] = 0;
         }

         if (scaleX - minRatio <= EPSILON)
         {
            _currentZoomState = ZoomMode.FITSCREEN;
         }
      }

      // Get the boundary points for the matrix contents
      int minBoundX = 0;
      int maxBoundX = (int) (localWidth - (remoteWidth * scaleX));
      if (maxBoundX < 0)
      {
         minBoundX = maxBoundX;
         maxBoundX = 0;
      }
      int minBoundY = 0;
      int maxBoundY = (int) (localHeight - (remoteHeight * scaleX));
      if (maxBoundY < 0)
      {
         minBoundY = maxBoundY;
         maxBoundY = 0;
      }

      if (v[Matrix.MTRANS_X] < minBoundX)
      {
         dX = minBoundX - v[Matrix.MTRANS_X];
      }
      else if (v[Matrix.MTRANS_X] > maxBoundX)
      {
         dX = maxBoundX - v[Matrix.MTRANS_X];
      }
      if (v[Matrix.MTRANS_Y] < minBoundY)
      {
         dY = minBoundY - v[Matrix.MTRANS_Y];
      }
      else if (v[Matrix.MTRANS_Y] > maxBoundY)
      {
         dY = maxBoundY - v[Matrix.MTRANS_Y];
      }

      // Apply resistance if it is necessary, we are not allowed to pan to a
      // position unless both axis are centered
      if (dX != 0)
      {
         // Prevent any more motion in this dimensionality if we are fill X
         // screen
         if (_isFillAxisX && _currentZoomState == ZoomMode.FILLSCREEN)
         {
            deltaX = 0;
         }
         else
         {
            deltaX *= 0.4;
         }
      }
      if (dY != 0)
      {
         // Prevent any more motion in this dimensionality if we are fill Y
         // screen
         if (_isFillAxisY && _currentZoomState == ZoomMode.FILLSCREEN)
         {
            deltaY = 0;
         }
         else
         {
            deltaY *= 0.4;
         }
      }

      // Deltas are incremental. The start point is moved to the current finger, so each move event
      // applies only its own motion.
      _translateMatrix.preTranslate(deltaX, deltaY);
      _touchTranslateStartPoint.set(x, y);

      // This brings any overshoot back within bounds after every pan step.
      applyTransformBounding();

      invalidate();
   }

   private void doPinchZoom(float x0, float y0, float x1, float y1)
   {
      _multiTouchDecayedToSingleTouch = false;
      // The pinch leaves any named zoom mode. Bounding below may set FITSCREEN again.
      _currentZoomState = ZoomMode.NONE;

      // Calculate the old midpoint
      float oldScalePivotX = _scalePivotPoint.x;
      float oldScalePivotY = _scalePivotPoint.y;
      // Calculate the midpoint of two touch events
      float dist = AndroidMath.distance(x0, y0, x1, y1);
      AndroidMath.midPoint(x0, y0, x1, y1, _scalePivotPoint);
      // Store new variables into smaller local variables
      float newScalePivotX = _scalePivotPoint.x;
      float newScalePivotY = _scalePivotPoint.y;

      // A stored distance of zero would divide by zero, so it is treated as 1.
      if (_touchScaleDistance == 0)
      {
         _touchScaleDistance = 1;
      }

      // Scale change is incremental per move. Fingers going from 200 to 220 px apart give dS =
      // 1.1. The distance is stored for the next move event.
      float dS = dist / _touchScaleDistance;
      _touchScaleDistance = dist;
      // Translate the midpoint of a pinch scaling
      float dX = newScalePivotX - oldScalePivotX;
      float dY = newScalePivotY - oldScalePivotY;

      Matrix transformationMatrix = new Matrix();
      // Moving the pinch midpoint pans the image with it, and the scale is applied about the new
      // midpoint.
      transformationMatrix.preTranslate(dX, dY);
      transformationMatrix.preScale(dS, dS, newScalePivotX, newScalePivotY);
      transformationMatrix.preConcat(_translateMatrix);
      transformationMatrix.preConcat(_scaleMatrix);

      // Test the matrix here for out-of-bounds values
      Matrix newMatrix = new Matrix(transformationMatrix);
      float v[] = new float[9];
      newMatrix.getValues(v);
      Rect remoteImageSize = new Rect();
      _screenBitmap.getSize(remoteImageSize);

      // Get the bitmap width and height in the current canvas context
      float remoteWidth = (float) remoteImageSize.width();
      float remoteHeight = (float) remoteImageSize.height();
      // Match the proportions
      float localWidth = (float) getWidth();
      float localHeight = (float) getHeight();
      // Ensure dimensionality is non-zero
      if (remoteWidth == 0)
      {
         remoteWidth = 1;
      }
      if (remoteHeight == 0)
      {
         remoteHeight = 1;
      }

      float scaleX = v[Matrix.MSCALE_X];
      newMatrix.getValues(v);

      float newDX = 0;
      float newDY = 0;

      final float widthRatio = localWidth / remoteWidth;
      final float heightRatio = localHeight / remoteHeight;
      final float maxRatio = Math.max(widthRatio, heightRatio);
      final float minRatio = Math.min(widthRatio, heightRatio);
      if (scaleX < maxRatio)
      {
         // Handle width/horizontal centering
         if (widthRatio > heightRatio)
         {
            float centerXOffset = (localWidth / 2)
                  - ((remoteWidth * scaleX) / 2);
            newDX = -v[Matrix.MTRANS_X] + centerXOffset;
            v[Matrix.MTRANS_X] = 0;
         }
         // Handle height/vertical centering
         else if (heightRatio > widthRatio)
         {
            float centerYOffset = (localHeight / (float) 2)
                  - ((remoteHeight * scaleX) / (float) 2);
            newDY = -v[Matrix.MTRANS_Y] + centerYOffset;
            v[Matrix.MTRANS_Y] = 0;
         }

         if (scaleX - minRatio <= EPSILON)
         {
            _currentZoomState = ZoomMode.FITSCREEN;
         }
      }

      // Get the boundary points for the matrix contents
      int minBoundX = 0;
      int maxBoundX = (int) (localWidth - (remoteWidth * scaleX));
      if (maxBoundX < 0)
      {
         minBoundX = maxBoundX;
         maxBoundX = 0;
      }
      int minBoundY = 0;
      int maxBoundY = (int) (localHeight - (remoteHeight * scaleX));
      if (maxBoundY < 0)
      {
         minBoundY = maxBoundY;
         maxBoundY = 0;
      }

      if (v[Matrix.MTRANS_X] < minBoundX)
      {
         newDX = minBoundX - v[Matrix.MTRANS_X];
      }
      else if (v[Matrix.MTRANS_X] > maxBoundX)
      {
         newDX = maxBoundX - v[Matrix.MTRANS_X];
      }
      if (v[Matrix.MTRANS_Y] < minBoundY)
      {
         newDY = minBoundY - v[Matrix.MTRANS_Y];
      }
      else if (v[Matrix.MTRANS_Y] > maxBoundY)
      {
         newDY = maxBoundY - v[Matrix.MTRANS_Y];
      }

      // We want to emulate the 'last image' functionality when we are outside
      // of boundary areas, reduce the change rate for bounding correction
      if (newDX != 0)
      {
         // Out of bounds, only the midpoint pan is damped to 40%. The scale change dS is applied
         // in full.
         dX *= 0.4;
      }
      if (newDY != 0)
      {
         dY *= 0.4;
      }

      // The transform is rebuilt with the damped pan. The first build was only used to measure the
      // bounds overshoot.
      transformationMatrix.reset();
      transformationMatrix.preTranslate(dX, dY);
      transformationMatrix.preScale(dS, dS, newScalePivotX, newScalePivotY);
      transformationMatrix.preConcat(_translateMatrix);
      transformationMatrix.preConcat(_scaleMatrix);
      transformationMatrix.getValues(v);

      // The composed matrix has only uniform scale and translation, with no rotation or skew, so
      // splitting it into setScale plus setTranslate reproduces it exactly when drawn as translate
      // times scale.
      _scaleMatrix.setScale(v[Matrix.MSCALE_X], v[Matrix.MSCALE_Y]);
      _translateMatrix.setTranslate(v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]);

      // Apply transform bounding after setting the new parameters
      applyTransformBounding();

      // Mark that the view needs to be invalidated after applying the new
      // parameters
      postInvalidate();
   }

   /**
    * This method will attempt to return an index of a valid single touch event
    * from a multi-touch event. If the event cannot be evaluated, -1 will be
    * returned.
    */
   private int getValidSingleTouchIndexFromMultiTouchEvent(MotionEvent event)
   {
      int result = -1;

      if (event.getPointerCount() >= 2)
      {
         // Only the first two pointers are considered.
         for (int i = 0; i < event.getPointerCount() && i < 2; i++)
         {
            float x = event.getX(i);
            float y = event.getY(i);
            // The int cast truncates toward zero, so a pointer at x = -0.5 still counts as inside.
            if (_viewRect.contains((int) x, (int) y))
            {
               result = i;
               break;
            }
         }
      }

      return result;
   }

   /**
    * Ignored while the animation lock is held.
    */
   private void handleMultiTouchDown(MotionEvent event)
   {
      // Prevent 'last image' panning from occurring during multi-touch
      // Prevent multi-touch panning during animation/fling lock until
      // animation is complete
      if (!_lockAnimation)
      {
         // Any running animation is dropped so the pinch starts from the currently drawn
         // transform.
         cancelCurrentAnimation();
         // Start tracking for zooming only if the event is valid (ignores
         // thumb-edge cases)
         if (isValidMultiTouchEvent(event))
         {
            // Calculate the current finger position in the drawing scale for
            // visual debugging
            _multiTouchPoint0.set(event.getX(0), event.getY(0));
            _multiTouchPoint1.set(event.getX(1), event.getY(1));

            // Start the multi-touch event
            startMultiTouchEvent(event);
         }
      }
   }

   private void handleMultiTouchUp(MotionEvent event)
   {
      // Prevent multi-touch panning during 'last image' lock until animation is
      // complete
      if (!_lockAnimation)
      {
         // Gather the finger that raised AND remained on the surface
         int index = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT == 0 ? 1
               : 0;

         // Prevent any newly created fling event until the coast is clear
         _flingDeadTimeStart = System.currentTimeMillis();

         // Swap to a single-touch event to handle the panning motion
         _motionMode = MotionMode.TRANSLATE;
         // The pan restarts at the remaining finger, so its next move produces a delta from where
         // it already is.
         _touchTranslateStartPoint.set(event.getX(index), event.getY(index));

         applyTransformBounding();
      }
   }

   private void handleTouchDown(MotionEvent event)
   {
      // Prevent single-touch panning during animation/fling lock until
      // animation is complete
      if (!_lockAnimation)
      {
         cancelCurrentAnimation();
         // Start the single touch translation
         _motionMode = MotionMode.TRANSLATE;
         _touchTranslateStartPoint.set(event.getX(), event.getY());
      }
   }

   /**
    * Handle single, multi-touch, and multi-touch-to-single-touch panning
    * motion.
    */
   private void handleTouchMove(MotionEvent event)
   {
      // Prevent multi-touch panning during 'last image' lock until animation is
      // complete
      if (!_lockAnimation)
      {
         // True if a single touch event is invalid.
         boolean validSingleTouch = false;
         // The index of the single touch pointer in the motion event.
         int singleTouchIndex = 0;
         // True if in multi-touch mode and an event decays to a single touch
         // event
         boolean multiTouchFromDecay = false;

         // Prevent some single-touch scenarios from moving the view
         if (!isValidTouchEvent(event))
         {
            // A pointer is outside the view. The gesture falls back to a single-touch pan with the
            // first in-view pointer, and is dropped if there is none.
            singleTouchIndex = getValidSingleTouchIndexFromMultiTouchEvent(event);
            // Invalid events cannot be used and cannot be emulated from
            // multi-touch
            if (singleTouchIndex < 0)
            {
               // Cheap-out and don't even handle this event
               return;
            }

            // Abort the multi-touch event until the first valid event is
            // encountered in a single touch event, however still use the event
            // for touch event emulation
            if (!_multiTouchDecayedToSingleTouch)
            {
               _multiTouchDecayedToSingleTouch = true;
               // Reset the starting touch point tracker to the valid start of
               // the single-touch pan
               if (singleTouchIndex == 0)
               {
                  // The decayed pan starts from that finger's last recorded multi-touch position,
                  // so the first pan delta does not jump.
                  _touchTranslateStartPoint.set(_multiTouchPoint0);
               }
               else
               {
                  _touchTranslateStartPoint.set(_multiTouchPoint1);
               }
            }

            // Set the event to process as a L-pan
            validSingleTouch = true;
            multiTouchFromDecay = true;
         }

         // Create a multi-touch scale
         if (!multiTouchFromDecay
               && (_motionMode == MotionMode.SCALE || isValidMultiTouchEvent(event)))
         {
            if (_motionMode != MotionMode.SCALE)
            {
               startMultiTouchEvent(event);
            }

            // Calculate the finger positions in the drawing scale for visual
            // debugging
            _multiTouchPoint0.set(event.getX(0), event.getY(0));
            _multiTouchPoint1.set(event.getX(1), event.getY(1));

            // Execute the pinch zoom and scaling of the bitmap of this view
            if (_motionMode == MotionMode.SCALE)
            {
               doPinchZoom(event.getX(0), event.getY(0), event.getX(1),
                     event.getY(1));
            }
         }
         // Create a single-touch pan
         else if (_motionMode == MotionMode.TRANSLATE || validSingleTouch)
         {
            // Reset the scaling values within this streaming move to prevent
            // snap occurrences
            if (event.getPointerCount() > 1)
            {
               // While panning with two fingers, distance and pivot are kept current. A later
               // switch to SCALE then starts with dS near 1 instead of jumping.
               _touchScaleDistance = AndroidMath.distance(event.getX(0),
                     event.getY(0), event.getX(1), event.getY(1));
               AndroidMath.midPoint(event.getX(0), event.getY(0),
                     event.getX(1), event.getY(1), _scalePivotPoint);
            }
            // If this is a multi-touch event decaying to a single touch, used
            // the index of the valid single touch pointer, otherwise use the
            // first pointer (index 0)
            doPan(event.getX(singleTouchIndex), event.getY(singleTouchIndex));
         }
      }
   }

   /**
    * Ending a touch re-bounds the transform so any overshoot from resisted panning is corrected.
    */
   private void handleTouchUp(MotionEvent event)
   {
      // Prevent single-touch panning during 'last image' lock until animation
      // is complete
      if (!_lockAnimation)
      {
         // Set motion mode to no-motion
         _motionMode = MotionMode.NONE;
         applyTransformBounding();
      }
   }

   private void initialize(Context context, SharedBitmap screenBitmap)
   {
      // Cache the screen capture
      _screenBitmap = screenBitmap;

      // Store the paint to draw with into the canvas without allocations in
      // onDraw(...)
      _paint.setFilterBitmap(true);

      // Cache the cursor bitmap
      _cursorBitmap = BitmapFactory.decodeResource(getResources(),
            R.drawable.icon_cursor);

      // Create a default toast
      _currentZoomStateToast = Toast.makeText(context, "", Toast.LENGTH_SHORT);

      // Register the top view to update our concept of global offset.
      getViewTreeObserver().addOnGlobalLayoutListener(this);

      _gestureDetector = new GestureDetector(context,
            new GestureDetector.OnGestureListener()
            {

               @Override
               public boolean onDown(MotionEvent e)
               {
                  return false;
               }

               @Override
               public boolean onFling(MotionEvent e1, MotionEvent e2,
                     float velocityX, float velocityY)
               {
                  return false;
               }

               @Override
               public void onLongPress(MotionEvent e)
               {
               }

               @Override
               public boolean onScroll(MotionEvent e1, MotionEvent e2,
                     float distanceX, float distanceY)
               {
                  return false;
               }

               @Override
               public void onShowPress(MotionEvent e)
               {
               }

               @Override
               public boolean onSingleTapUp(MotionEvent e)
               {
                  return false;
               }
            });

      _gestureDetector
            .setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener()
            {

               @Override
               public boolean onDoubleTap(MotionEvent e)
               {
                  handleDoubleTap(e);
                  return true;
               }

               @Override
               public boolean onDoubleTapEvent(MotionEvent e)
               {
                  return false;
               }

               @Override
               public boolean onSingleTapConfirmed(MotionEvent e)
               {
                  // Notify all registered listeners that a single tap event has
                  // been confirmed so they can react accordingly.
                  synchronized (_listenersManager)
                  {
                     // Iteration holds the manager's monitor, and null entries are skipped.
                     for (Listener lis : _listenersManager)
                     {
                        if (lis != null)
                        {
                           lis.onSingleTouchEventConfirmed();
                        }
                     }
                  }

                  return true;
               }
            });
   }

   /**
    * This method will verify that the multi-touch event is a valid event
    */
   private boolean isValidMultiTouchEvent(MotionEvent event)
   {
      boolean result = false;

      if (event.getPointerCount() >= 2)
      {
         float x0 = event.getX(0);
         float y0 = event.getY(0);
         float x1 = event.getX(1);
         float y1 = event.getY(1);

         result = true;
         // A pinch with either finger in the thumb margins is not treated as a zoom.
         if (_thumbMarginRegion.contains((int) x0, (int) y0)
               || _thumbMarginRegion.contains((int) x1, (int) y1))
         {
            result = false;
         }
      }

      return result;
   }

   /**
    * This method will verify that the touch event is a valid event for single
    * touch panning. If the event is a multi-touch event, a finger must be valid
    * to continue the evaluation, false will be returned immediately on the
    * first invalid finger-event detected.
    */
   private boolean isValidTouchEvent(MotionEvent ev)
   {
      boolean result = true;

      // Every one of the first two pointers must lie inside the view rect.
      for (int i = 0; i < ev.getPointerCount() && i < 2; i++)
      {
         float x = ev.getX(i);
         float y = ev.getY(i);
         if (_viewRect.contains((int) x, (int) y) == false)
         {
            result = false;
            break;
         }
      }

      return result;
   }

   /**
    * Zooms to one view pixel per bitmap pixel, centred on the touched bitmap point.
    */
   private void scaleToActualSize(float touchX, float touchY)
   {
      // Get the width and height of the current view
      float viewWidth = (float) getWidth();
      float viewHeight = (float) getHeight();

      // Animate to the actual size of the bitmap
      float v[] = new float[9];
      Matrix newMatrix = new Matrix();
      newMatrix.preConcat(_translateMatrix);
      newMatrix.preConcat(_scaleMatrix);
      newMatrix.getValues(v);

      if (v[Matrix.MSCALE_X] == 0)
      {
         v[Matrix.MSCALE_X] = 1;
      }
      if (v[Matrix.MSCALE_Y] == 0)
      {
         v[Matrix.MSCALE_Y] = 1;
      }

      // Scale down to the actual unit of the size of the bitmap
      int touchPointX = (int) (touchX / v[Matrix.MSCALE_X]);
      int touchPointY = (int) (touchY / v[Matrix.MSCALE_Y]);

      // Translate to the correct unit size of the bitmap
      int transX = (int) (v[Matrix.MTRANS_X] / v[Matrix.MSCALE_X]);
      int transY = (int) (v[Matrix.MTRANS_Y] / v[Matrix.MSCALE_Y]);
      // The bitmap point under the touch, (touch - trans) / scale, moves to the view centre at
      // scale 1. With a 1000-wide view, scale 0.625, translate 0 and a touch at 500, bitmap x 800
      // lands at 500, so transX is -300.
      transX = (int) (viewWidth / 2 + (transX - touchPointX));
      transY = (int) (viewHeight / 2 + (transY - touchPointY));

      // Update state and calculate scaling
      _currentZoomState = ZoomMode.ACTUALSIZE;

      Matrix transMatrix = new Matrix();
      transMatrix.preTranslate(transX, transY);

      // Apply the bounding before calculation of canvas state
      _motionMode = MotionMode.NONE;
      // applyBounding clamps transMatrix in place before it is handed to animateTransform.
      applyBounding(new Matrix(), transMatrix);
      animateTransform(new Matrix(), transMatrix, ANIMATION_DURATION_ZOOM,
            true);
   }

   /**
    * Zooms so the bitmap covers the view, with _scalePivotPoint moved to the view centre.
    */
   private void scaleToFillScreen(float touchX, float touchY)
   {
      // Get the width and height of the current view and bitmap
      Rect remoteImageSize = new Rect();
      _screenBitmap.getSize(remoteImageSize);
      float remoteWidth = (float) remoteImageSize.width();
      float remoteHeight = (float) remoteImageSize.height();
      float viewWidth = (float) getWidth();
      float viewHeight = (float) getHeight();

      // Animate to scaling the bitmap to fill the screen
      if (remoteWidth == 0)
      {
         remoteWidth = 1;
      }
      if (remoteHeight == 0)
      {
         remoteHeight = 1;
      }
      // The max ratio makes the bitmap cover the view on both axes, cropping the other axis.
      float targetRatio = Math.max(viewWidth / remoteWidth, viewHeight
            / remoteHeight);

      float v[] = new float[9];
      Matrix newMatrix = new Matrix();
      newMatrix.preConcat(_translateMatrix);
      newMatrix.preConcat(_scaleMatrix);
      newMatrix.getValues(v);

      if (v[Matrix.MSCALE_X] == 0)
      {
         v[Matrix.MSCALE_X] = 1;
      }
      if (v[Matrix.MSCALE_Y] == 0)
      {
         v[Matrix.MSCALE_Y] = 1;
      }

      // Scale down to the actual unit of the size of the bitmap
      int touchPointX = (int) (touchX / v[Matrix.MSCALE_X]);
      int touchPointY = (int) (touchY / v[Matrix.MSCALE_Y]);
      // Translate to the correct unit size of the bitmap
      int transX = (int) (v[Matrix.MTRANS_X] / v[Matrix.MSCALE_X]);
      int transY = (int) (v[Matrix.MTRANS_Y] / v[Matrix.MSCALE_Y]);
      transX = transX - touchPointX;
      transY = transY - touchPointY;

      Matrix translateMatrix = new Matrix();
      Matrix accumulateMatrix = new Matrix();

      _currentZoomState = ZoomMode.FILLSCREEN;
      _scalePivotPoint.set(viewWidth / (float) 2, viewHeight / (float) 2);
      Matrix targetScalingMatrix = new Matrix();
      targetScalingMatrix.setScale(targetRatio, targetRatio);
      // accumulateMatrix is the inverse scale. When drawn as translate·scale, that inverse cancels
      // the scale and leaves T(view/2)·S·T(t), a net translation of view/2 + s·t.
      targetScalingMatrix.invert(accumulateMatrix);
      translateMatrix.preTranslate(viewWidth / (float) 2, viewHeight
            / (float) 2);
      translateMatrix.preConcat(targetScalingMatrix);
      translateMatrix.preTranslate(transX, transY);
      translateMatrix.preConcat(accumulateMatrix);

      // Apply the view bounding before calculation of canvas state
      _motionMode = MotionMode.NONE;
      // Both matrices are clamped in place, and then the clamped pair is applied.
      applyBounding(targetScalingMatrix, translateMatrix);
      animateTransform(targetScalingMatrix, translateMatrix,
            ANIMATION_DURATION_ZOOM, true);
   }

   /**
    * Resets the scale so the whole bitmap fits, centred. This also sets the lower scale limit.
    */
   private void scaleToFit()
   {
      Rect remoteImageSize = new Rect();
      _screenBitmap.getSize(remoteImageSize);
      // An empty capture size leaves the transform and zoom state untouched.
      if (remoteImageSize.isEmpty() == false)
      {
         float remoteWidth = (float) remoteImageSize.width();
         float remoteHeight = (float) remoteImageSize.height();
         float viewWidth = (float) getWidth();
         float viewHeight = (float) getHeight();
         // If either width or height is zero, force scaling to a minimum of 1
         if (remoteWidth == 0)
         {
            remoteWidth = 1;
         }
         if (remoteHeight == 0)
         {
            remoteHeight = 1;
         }
         // The min ratio keeps the whole bitmap visible. It also becomes the lower scale limit, so
         // pinching can never zoom out past fit.
         float targetRatio = Math.min(viewWidth / remoteWidth, viewHeight
               / remoteHeight);

         // Permit this scaling threshold
         _minAllowedScaling = targetRatio;

         Matrix translateMatrix = new Matrix();
         Matrix accumulateMatrix = new Matrix();

         _currentZoomState = ZoomMode.FITSCREEN;
         // Cache the current pivot point in the view
         _scalePivotPoint.set(viewWidth / (float) 2, viewHeight / (float) 2);
         // Determine the new scaling matrix
         Matrix targetScalingMatrix = new Matrix();
         targetScalingMatrix.setScale(targetRatio, targetRatio);
         targetScalingMatrix.invert(accumulateMatrix);
         // Net translation is viewCenter - s·remote/2, which puts the bitmap centre at the view
         // centre. For a 1000x600 view and a 1600x900 bitmap, s = 0.625 and the translation is (0,
         // 18.75).
         translateMatrix.preTranslate(viewWidth / (float) 2, viewHeight
               / (float) 2);
         translateMatrix.preConcat(targetScalingMatrix);
         translateMatrix.preTranslate(-remoteWidth / (float) 2, -remoteHeight
               / (float) 2);
         translateMatrix.preConcat(accumulateMatrix);

         _motionMode = MotionMode.NONE;
         animateTransform(targetScalingMatrix, translateMatrix,
               ANIMATION_DURATION_ZOOM, true);
      }
   }

   /** Execute logic for starting a multi-touch zoom event */
   private void startMultiTouchEvent(MotionEvent ev)
   {
      if (ev.getPointerCount() >= 2)
      {
         float x0 = ev.getX(0);
         float y0 = ev.getY(0);
         float x1 = ev.getX(1);
         float y1 = ev.getY(1);

         float dist = AndroidMath.distance(x0, y0, x1, y1);
         // Fingers under 10 px apart do not start scaling. A tiny starting distance would make the
         // first dS huge, for example 5 px to 50 px gives 10x.
         if (dist >= 10)
         {
            _motionMode = MotionMode.SCALE;
            _touchScaleDistance = dist;
            AndroidMath.midPoint(x0, y0, x1, y1, _scalePivotPoint);
         }
      }
   }

   /**
    * Initialize the variables for use with the tensile image view
    */
   private void updateDimensionalities()
   {
      int localWidth = getWidth();
      int localHeight = getHeight();

      Rect remoteImageSize = new Rect();
      _screenBitmap.getSize(remoteImageSize);
      // A zero width or height would make a ratio divide by zero, so the rect is widened before
      // dividing.
      if (remoteImageSize.width() == 0 || remoteImageSize.height() == 0)
      {
         remoteImageSize.union(0, 0, 1, 1);
      }

      float widthRatio = localWidth / (float) remoteImageSize.width();
      float heightRatio = localHeight / (float) remoteImageSize.height();

      // The fill axis is the one that exactly matches the view at fill-screen scale. For a
      // 1000x600 view and a 1600x900 image, the ratios are 0.625 and 0.667, so Y is the fill axis
      // and vertical panning is blocked in FILLSCREEN. Equal ratios set both flags.
      _isFillAxisX = widthRatio >= heightRatio ? true : false;
      _isFillAxisY = heightRatio >= widthRatio ? true : false;

      // Create multi-touch thumb margins for view handling of center/bottom
      // thumbs (avoiding motion-JUMP anomolies)
      _thumbMarginRegion.setEmpty();
      // The region covers three strips: a 25x45 box in each bottom corner and a 20-px strip
      // between them. For a 1000x600 view these are (0,555)-(25,600), (975,555)-(1000,600) and
      // (25,580)-(975,600).
      _thumbMarginRegion.op(0, localHeight - MULTI_TOUCH_THUMB_MARGIN_HEIGHT,
            MULTI_TOUCH_THUMB_MARGIN_WIDTH, localHeight, Region.Op.UNION);
      _thumbMarginRegion.op(localWidth - MULTI_TOUCH_THUMB_MARGIN_WIDTH,
            localHeight - MULTI_TOUCH_THUMB_MARGIN_HEIGHT, localWidth,
            localHeight, Region.Op.UNION);
      _thumbMarginRegion.op(MULTI_TOUCH_THUMB_MARGIN_WIDTH, localHeight
            - MULTI_TOUCH_OTHER_MARGIN, localWidth - MULTI_TOUCH_THUMB_MARGIN_WIDTH,
            localHeight, Region.Op.UNION);
   }

   /**
    * Post the request to scale to fit this screen capture.
    */
   public void postScaleToFit()
   {
      // Create and send a message to the internal handler to call
      // scaleToFit()
      // on the handler's thread.
      Message msg = Message.obtain(_handler, SCALE_TO_FIT_MESSAGE);
      // This can be called from any thread. The fit runs later on the handler's thread.
      msg.sendToTarget();
   }

   /**
    * Register a listener to be notified of events.
    */
   public void registerListener(Listener lis)
   {
      _listenersManager.registerListener(lis);
   }

   /**
    * Unregister a listener
    */
   public void unregisterListener(Listener lis)
   {
      _listenersManager.unregisterListener(lis);
   }

   /**
    * Ignored while the animation lock is held. The zoom is chosen from the state before this tap.
    */
   public void handleDoubleTap(MotionEvent event)
   {
      // Prevent the fit-screen actions from being executed during motion lock
      if (!_lockAnimation)
      {
         getContext();
         _doubleTapTouchPoint.set(event.getX(), event.getY());

         // Set motion mode to no-motion before executing any zoom action
         _motionMode = MotionMode.NONE;

         // Toggle the canvas zoom states
         int displayString = 0;
         // Double tap cycles fit → fill → actual size → fit. Any other state goes to fit.
         switch (_currentZoomState)
         {
         case ACTUALSIZE:
            scaleToFit();
            displayString = R.string.Entire_Screen;
            break;
         case FILLSCREEN:
            scaleToActualSize(event.getX(), event.getY());
            displayString = R.string.Actual_Size;
            break;
         case FITSCREEN:
            scaleToFillScreen(event.getX(), event.getY());
            displayString = R.string.Fill_Screen;
            break;
         default:
            scaleToFit();
            displayString = R.string.Entire_Screen;
            break;
         }

         // Display the current state for the user
         _currentZoomStateToast.setText(displayString);
         _currentZoomStateToast.show();
      }
   }

   private static enum ZoomMode
   {
      FITSCREEN, FILLSCREEN, ACTUALSIZE, NONE;
   }

   private static enum MotionMode
   {
      NONE, TRANSLATE, SCALE;
   }
}
