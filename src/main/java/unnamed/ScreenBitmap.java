package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A view of the remote desktop.
 */
public class ScreenBitmap {
  /**
   * True only between a successful allocate() and the next recycle(). It is read and written only
   * while _lock is held.
   */
  private boolean _ready;  
  private Bitmap _bitmap;
  /** The lock should be held before accessing the bitmap. */
  private ReentrantLock _lock;
  /**
   * allocate() replaces this Canvas. Anyone holding an earlier reference must fetch it again
   * through getCanvas().
   */
  private Canvas _canvas;
  private int _tileHeight;
  private int _tileWidth;

  public ScreenBitmap() {
    _lock = new ReentrantLock();
        
    _canvas = new Canvas();
  }
  
  /**
   * Sets the tile width in pixels.
   * @param width The tile width in pixels.
   */
  public void setTileWidth(int width) {
    _tileWidth = width;
  }
  
  /**
   * Allocates this screen bitmap with the given dimensions.
   *
   * @param width    The width of the bitmap to allocate (in pixels)
   * @param height   The height of the bitmap to allocate (in pixels)
   */
  public void allocate(int width, int height) throws InterruptedException, OutOfMemoryError {
    // An interrupt while waiting throws InterruptedException before any state changes.
    _lock.lockInterruptibly();
    // recycle() takes _lock again. This works because ReentrantLock lets the holding thread
    // re-acquire it.
    try {
      // Get rid of the old Bitmap first, if it exists:
      recycle();

      // Allocate a new Canvas
      _canvas = new Canvas();

      // Allocate a new Bitmap:
      _bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

      // Initialize the Bitmap to have an opaque black background:
      _bitmap.eraseColor(Color.BLACK);

      // Put the new Bitmap into the Canvas:
      _canvas.setBitmap(_bitmap);

      // Set only after the bitmap is created and attached. If createBitmap throws
      // OutOfMemoryError, recycle() has already left _ready false and _bitmap null.
      _ready = true;
    }
    finally {
      _lock.unlock();
    }
  }

  /**
   * Gets a rectangle indicating the size of the virtual remote screen.  If the bitmap is being
   * resized or blitted, this call may block waiting for the lock to become available to read the
   * virtual remote screen size.
   *
   * @param rect
   *    The Rect object to populate with the bitmap's bounds.
   * @throws NullPointerException
   *    If the rect parameter is null.
   */
  public void getBounds(Rect rect) {
    if (rect == null) {
      throw new NullPointerException("The rect argument cannot be null.");
    }

    // An interrupt while waiting gives an empty rect, the same result as the not-ready case,
    // rather than an exception.
    try {
      _lock.lockInterruptibly();
      try {
        if (_ready) {
          rect.set(0, 0, _bitmap.getWidth(), _bitmap.getHeight());
        }
        else {
          rect.setEmpty();
        }
      }
      finally {
        _lock.unlock();
      }
    }
    catch (InterruptedException ex) {
      // This code will only run when this thread was interrupted while this thread was waiting
      // to acquire the lock:
      rect.setEmpty();
    }
  }
  
  /**
   * Whether the screen bitmap is allocated and ready to draw.
   */
  public boolean isReady() {
    boolean returnValue;
    
    // An interrupt while waiting reports false, as if the bitmap were not allocated.
    try {
      _lock.lockInterruptibly();
      try {
        returnValue = _ready;
      }
      finally {
        _lock.unlock();
      }
    }
    catch (InterruptedException ex) {
      // This code will only run when this thread was interrupted while this thread was waiting
      // to acquire the lock:
      returnValue = false;
    }
    
    return returnValue;
  }

  /**
   * Recycles the bitmap (if it exists), and removes it.
   */
  public void recycle() throws InterruptedException {
    _lock.lockInterruptibly();
    try {
      // Mark the bitmap as not ready before recycling:
      _ready = false;
      
      if (_bitmap != null) {
        _bitmap.recycle();
        _bitmap = null;
      }
    }
    finally {
      _lock.unlock();
    }
  }

  /**
   * Sets the tile height in pixels.
   * @param height The tile height in pixels.
   */
  public void setTileHeight(int height) {
    _tileHeight = height;
  }

  /**
   * Gets the lock that should be held before accessing this object.
   */
  public void lock() throws InterruptedException {
    // Each successful lock() must be paired with unlock() on the same thread.
    // ReentrantLock.unlock() throws IllegalMonitorStateException for a thread that does not hold
    // it.
    _lock.lockInterruptibly();
  }
  
  /**
   * Unlocks the lock on this object so that another thread can draw.
   */
  public void unlock() {
    _lock.unlock();
  }
  
  /**
   * Gets the bitmap from the object.  The current thread must hold the lock for this object.
   *
   * @return The bitmap.
   * @throws IllegalMonitorStateException
   *    If the current thread does not hold the lock for this object.
   */
  public Bitmap getBitmap() {
    // May return null when no bitmap is allocated, even with the lock held.
    if (!_lock.isHeldByCurrentThread()) {
      throw new IllegalMonitorStateException("The current thread does not hold the lock.");
    }
    
    return _bitmap;
  }
  
  /**
   * Gets the canvas from the object.  The current thread must NOT hold the lock for this object.
   * 
   * @return
   *    The canvas that can be used to draw the object's bitmap.
   * @throws IllegalMonitorStateException
   *    If the current thread already holds the lock for this object.
   */
  public Canvas getCanvas() {
    // Callers fetch the canvas before taking the lock. Asking for it while holding the lock
    // throws.
    if (_lock.isHeldByCurrentThread()) {
      throw new IllegalMonitorStateException("The current thread holds the lock but asked for " +
                                             "the bitmap canvas.");
    }
    
    return _canvas;
  }

  /**
   * Gets the tile width in pixels.
   * @return The tile width in pixels.
   */
  public int getTileWidth() {
    return _tileWidth;
  }

  /**
   * Gets the tile height in pixels.
   * @return The tile height in pixels.
   */
  public int getTileHeight() {
    return _tileHeight;
  }
}
