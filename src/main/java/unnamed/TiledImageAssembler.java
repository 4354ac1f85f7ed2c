package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.graphics.ImageScaler;
import com.seltaren.shared.smpc.SMPCDecompressor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Processes new images and stores info about the tiles so they won't be redrawn as frequently
 */
public class TiledImageAssembler implements Observer<TiledImageInfo> {
  /**
   * Scaled tile size is the remote tile size divided by _scaleFactor. It is the grid pitch for
   * placing tiles, e.g. 64 at factor 2 gives 32.
   */
  private int _scaledTileHeight;
  private int _scaledTileWidth;
  private int _tileHeight;
  private int _tileWidth;
  private int _screenHeight;
  private int _screenWidth;
  /**
   * These start at 0, so the first frame with a nonzero size always counts as a size change.
   */
  private int _remoteHeight;
  private int _remoteWidth;
  /**
   * Sized _tileWidth * _tileHeight. It stays null until the first handleTileSizeChange(), and
   * processTile2() skips drawing while it is null.
   */
  private int[] _tileBuffer;
  /**
   * Null at scale factor 1, where tiles are drawn straight from _tileBuffer.
   */
  private int[] _scaledBuffer;
  /**
   * This flag indicates whether a redraw of the screen bitmap retrieved from getScreenBitmap() is
   * pending.
   */
  private boolean _redrawPending = false;
  private ScreenBitmap _screenBitmap = new ScreenBitmap();
  /**
   * Cached from _screenBitmap. It must be refreshed after every allocate(), which swaps in a new
   * Canvas.
   */
  private Canvas _canvas;
  private SMPCDecompressor _decompressor;
  private ImageScaler _scaler;
  /**
   * The addressable, weak reference for the callback object.
   */
  private WeakReference<TiledImageAssembler.TileListener> _listenerRef;
  private Rect _sourceRect;
  private Rect _destRect;
  /**
   * Scale factor of 2 means the remote screen size will be cut in half and all incoming tiles will
   * be scaled to half the width and half the height via ImageScaler.
   */
  private int _scaleFactor = 1;
  /**
   * Maps DataTile objects to a null reference to indicate whether the tile has been previously
   * drawn or not.
   */
  private TreeMap<DataTile, Object> _drawnTiles = new TreeMap<>();

  /**
   * Constructs a new tiled image assembler.
   */
  public TiledImageAssembler() {
    _decompressor = new SMPCDecompressor();
    _scaler = new ImageScaler();

    _sourceRect = new Rect();
    _destRect = new Rect();

    _tileBuffer = null;
    _scaledBuffer = null;
    
    // Fetched without holding the lock, which getCanvas() requires.
    _canvas = _screenBitmap.getCanvas();
  }

  /**
   * Determines the ideal scale factor given the proposed scale factor and the remote host screen
   * dimensions.
   *
   * @param remoteHostWidth
   *    Width of the remote host's screen in pixels.
   * @param remoteHostHeight
   *    Height of the remote host's screen in pixels.
   * @param proposedScaleFactor
   *    The initially proposed scale factor of the remote host screen.  A value of 1 means 1:1
   *    scale.
   *
   * @return
   *    An integer scale factor to use when scaling remote host images to the size of the local
   *    screen.
   *
   * @throws OutOfMemoryError
   *    If the best proposed scale factor exceeded the allowed maximum.
   */
  private int calculateScaleFactor(int remoteHostWidth, int remoteHostHeight, int proposedScaleFactor)
  throws OutOfMemoryError {
    // The factor doubles on each retry (1, 2, 4, 8), so 8 is the first one rejected. Only 1, 2 or
    // 4 can come back.
    if (proposedScaleFactor > 4) {
      Log2.info("TiledImageAssembler::calculateScaleFactor - Proposed scale factor exceeds " +
                "scale limit, giving up.");
      throw new OutOfMemoryError("Proposed scale factor exceeds scale limit.");
    }

    // Calculate the proposed width and height to use for the Bitmap:
    int proposedBitmapWidth = remoteHostWidth / proposedScaleFactor;
    // Integer division drops remainders: 1366x768 at factor 4 gives 341x192.
    int proposedBitmapHeight = remoteHostHeight / proposedScaleFactor;

    Log2.info(String.format("TiledImageAssembler::calculateScaleFactor - Trying %dx%d @ %dx " +
                            "(~%.2fMB)...", remoteHostWidth, remoteHostHeight,
                            proposedScaleFactor,
                            (float)MemoryMonitor.estimateBitmapBytes(proposedBitmapWidth,
                                                                     proposedBitmapHeight,
                                                                     Bitmap.Config.ARGB_8888) /
                                                                     (1024.0f * 1024.0f)));

    MemoryMonitor.logCurrentStats2();

    // If the bitmap at this factor does not fit, the method recurses with the factor doubled. It
    // returns the first factor that passes the check.
    if (!MemoryMonitor.canAllocateBitmap(proposedBitmapWidth,
                                         proposedBitmapHeight,
                                         Bitmap.Config.ARGB_8888)) {
      Log2.info("TiledImageAssembler::calculateScaleFactor - Proposed scale factor exceeds " +
                "recommended memory threshold, trying again...");
      int betterProposedScaleFactor = proposedScaleFactor * 2;
      proposedScaleFactor = calculateScaleFactor(remoteHostWidth, remoteHostHeight,
                                                 betterProposedScaleFactor);
    }

    return proposedScaleFactor;
  }

  /**
   * Handles situations where the virtual remote screen size has changed due to the scale factor
   * changing.
   *
   * @param remoteHostWidth
   *    The new remote host screen width in pixels.
   * @param remoteHostHeight
   *    The new remote host screen height in pixels.
   *
   * @throws OutOfMemoryError
   *    If a call to allocate creates the screen bitmap, but Android does not have enough memory to
   *    allocate it.
   */
  private void handleScreenSizeChange(int remoteHostWidth, int remoteHostHeight)
    throws OutOfMemoryError {
    // Calculate the virtual remote screen size based on the remote size and the scale factor:
    int proposedScreenWidth = remoteHostWidth / _scaleFactor;
    // Same integer division as the scale calculation, e.g. 1920x1080 at factor 2 gives a 960x540
    // bitmap.
    int proposedScreenHeight = remoteHostHeight / _scaleFactor;
    Log2.info(String.format("TiledImageAssembler::handleScreenSizeChange - Using scale " +
                            "factor of %d, virtual remote screen size changing from (%dx%d) " +
                            "to (%dx%d).\n",
                            _scaleFactor, _screenWidth, _screenHeight,
                            proposedScreenWidth, proposedScreenHeight));

    // Give the developer a hint that remote desktop performance may be slow:
    if (_scaleFactor > 2) {
      Log2.warn(String.format("TiledImageAssembler::handleSizeChanges - " +
                              "Chose slow scaling factor of %d!", _scaleFactor));
    }

    try {
      // OutOfMemoryError from here is rethrown so handleSizeChanges() can retry with a doubled
      // factor.
      _screenBitmap.allocate(proposedScreenWidth, proposedScreenHeight);

      // Required: allocate() replaced the Canvas, and the old one no longer draws into the screen
      // bitmap.
      _canvas = _screenBitmap.getCanvas();
    }
    catch (OutOfMemoryError ex) {
      Log2.warn("TiledImageAssembler::handleScreenSizeChange - " +
                "Failed to allocate bitmap; not enough memory: " + ex.toString());

      // The caller may retry with a higher scale factor:
      throw ex;
    }
    catch (InterruptedException ex) {
      Log2.error("TiledImageAssembler::handleScreenSizeChange - " +
                 "Interrupted while waiting for lock (setSize)");

      // The unchecked wrapper is not caught by the retry loop in handleSizeChanges(), so it leaves
      // update().
      throw new RuntimeException("TiledImageAssembler::handleScreenSizeChange - " +
                                 "Interrupted while waiting for lock!");
    }

    // Updated only after allocation succeeded, so a failed attempt leaves the previous size in
    // place.
    _screenWidth = proposedScreenWidth;
    _screenHeight = proposedScreenHeight;
  }

  /**
   * Processes the tile, drawing it at the appropriate location onto the underlying buffer.
   *
   * @param tile
   *    The tile to process.
   * @param tileWidth
   *    Width of the tile in pixels.
   * @param tileHeight
   *    Height of the tile in pixels.
   * @param stride
   *    The number of integers that make up a row in the decompressed tile buffer.
   * @param paddedHeight
   *    The number of rows in the decompressed tile buffer.
   * @param scaledWidth
   *    Width of the tile after scaling.
   * @param scaledHeight
   *    Height of the tile after scaling.
   */
  private void processTile2(DataTile tile, int tileWidth, int tileHeight, int stride, int paddedHeight,
                            int scaledWidth, int scaledHeight) {
    // Empty tiles and tiles recorded as drawn in the previous frame are skipped. assembleTiles()
    // rebuilds _drawnTiles after each pass.
    if (!tile.isEmpty() && !_drawnTiles.containsKey(tile)) {
      if (_tileBuffer == null) {
        Log2.debug(String.format("TiledImageAssembler::processTile( ?, %d, %d, %d, %d " +
                                 ") - Image buffer was unavailable",
                                 tileWidth, tileHeight, scaledWidth, scaledHeight));
      }
      else {
        // Decompress the contents of the tile into the buffer:
        try {
          _decompressor.decompress(_tileBuffer, tile.getData(), tileWidth, tileHeight);
        }
        catch (OutOfMemoryError ex) {
          Log2.error("TiledImageAssembler::processTile - Ran out of memory!  " +
                     "Remote screen will not be shown.");

          // This runs while assembleTiles() holds the screen lock. recycle() re-acquires it on the
          // same thread.
          try {
            _screenBitmap.recycle();
          }
          catch (InterruptedException ex2) {
            Log2.info("TiledImageAssembler::processTile - Interrupted while waiting for lock (recycle)");
          }

          MemoryMonitor.reclaimMemory();

          TiledImageAssembler.TileListener listener = getListener();
          
          if (listener != null) {
            // Notify the user and quit:
            listener.onSizeChanged(R.string.Out_Of_Memory_RemoteScreen, 1);
          }

          // Stops further assembleTiles() calls until a later size or scale change sets the flag
          // again.
          _redrawPending = false;
          
          return;
        }
        catch (Exception ex) {
          Log3.log("TiledImageAssembler.processTile()", ex);

          // If a compressed tile could not be decoded, then just return.
          Log2.debug(String.format("TiledImageAssembler::processTile( ?, %d, %d, " +
                                   "%d, %d ) - failed to decode tile: %s\n",
                                   tileWidth, tileHeight, scaledWidth,
                                   scaledHeight, ex.toString()));
          
          // After this return, assembleTiles() still records the tile as drawn.
          return;
        }

        // Use the decompressed tile buffer if there's no scaling:
        int[] buffer;
        // At factor 1 the decompressed buffer is drawn as is, using the padded stride passed in.
        if (_scaleFactor == 1) {
          buffer = _tileBuffer;

          _sourceRect.set(0, 0, tileWidth, tileHeight);
        }
        // A scale factor of 2 uses the ImageScaler:
        else if (_scaleFactor == 2) {
          // scaleByHalf() reads the padded stride x paddedHeight block. The output rows are
          // scaledWidth wide, hence the new stride below.
          _scaler.scaleByHalf(_tileBuffer, stride, paddedHeight, _scaledBuffer);

          buffer = _scaledBuffer;
          _sourceRect.set(0, 0, scaledWidth, scaledHeight);
          stride = scaledWidth;
        }
        // Other scale factors go through a scaled Android Bitmap:
        else {
          // Reached only at factor 4. For example, a 64x64 tile becomes 16x16.
          int bitmapWidth = tileWidth / _scaleFactor;
          int bitmapHeight = tileHeight / _scaleFactor;

          // Create a regular non-scaled Bitmap from _tileBuffer:
          Bitmap originalBitmap = Bitmap.createBitmap(_tileBuffer, 0, stride,
                                                      tileWidth, tileHeight,
                                                      Bitmap.Config.ARGB_8888);

          // Create a scaled Bitmap from the original bitmap:
          Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, bitmapWidth,
                                                          bitmapHeight, false);

          // Released right away so each tile's temporary pixels are freed before the next tile.
          originalBitmap.recycle();

          // Packs rows at stride bitmapWidth. _scaledBuffer, sized scaledTileWidth *
          // scaledTileHeight, must hold bitmapWidth * bitmapHeight ints.
          scaledBitmap.getPixels(_scaledBuffer, 0, bitmapWidth, 0, 0,
                                 bitmapWidth, bitmapHeight);

          buffer = _scaledBuffer;
          _sourceRect.set(0, 0, bitmapWidth, bitmapHeight);
          stride = bitmapWidth;
        }

        // Ensure that the dest rect is the size of the source rect, otherwise
        // the source tile will be scaled to occupy the dest rect dimensions.
        _destRect.set(_sourceRect);
        // The position is the grid index times the scaled tile pitch, e.g. column 3 at pitch 32
        // gives x = 96.
        _destRect.offsetTo(tile.getColumn() * _scaledTileWidth,
                           tile.getRow() * _scaledTileHeight);

        // Draw the buffer onto the Canvas:
        _canvas.drawBitmap(buffer, 0, stride, _destRect.left, _destRect.top,
                           _destRect.width(), _destRect.height(), false, null);
      }
    }
  }

  /**
   * Returns the listener held by the weak reference in a thread-safe manner.
   * @return The listener, or null if none exists with a current reference.
   */
  private synchronized TiledImageAssembler.TileListener getListener() {
    // Synchronized with setListener(). The listener is weakly held and may already be collected,
    // in which case this returns null.
    TiledImageAssembler.TileListener listener = null;
    
    if (_listenerRef != null) {
      listener = _listenerRef.get();
    }
    
    return listener;
  }
  
  /**
   * Handles situations where the actual (non-scaled) remote tile size has changed.
   * @param remoteHostTileWidth
   *    The remote host screen's tile's width in pixels as reported by the remote host.
   * @param remoteHostTileHeight
   *    The remote host screen's tile's height in pixels as reported by the remote host.
   */
  private void handleTileSizeChange(int remoteHostTileWidth, int remoteHostTileHeight) {
    // Set the virtual remote tile size too:
    int scaledTileWidth = remoteHostTileWidth / _scaleFactor;
    // Same integer division as the screen size, e.g. 64x64 tiles at factor 4 give 16x16.
    int scaledTileHeight = remoteHostTileHeight / _scaleFactor;

    Log2.debug(
      String.format("TiledImageAssembler::handleSizeChanges - Actual tile size changed from " +
                    "(%dx%d) to (%dx%d); using scale factor of %d, virtual remote tile size " +
                    "changing from (%dx%d) to (%dx%d).\n", _tileWidth, _tileHeight,
                    remoteHostTileWidth, remoteHostTileHeight, _scaleFactor,
                    _scaledTileWidth, _scaledTileHeight,
                    scaledTileWidth, scaledTileHeight));

    // Update the actual and virtual remote tile size:
    _tileWidth = remoteHostTileWidth;
    _tileHeight = remoteHostTileHeight;
    _scaledTileWidth = scaledTileWidth;
    _scaledTileHeight = scaledTileHeight;

    // Recreate the image buffers for dealing with tile drawing so they can hold the new amount of
    // data:
    _tileBuffer = new int[_tileWidth * _tileHeight];

    // _scaledBuffer is only used when the factor is not 1.
    if (_scaleFactor != 1) {
      _scaledBuffer = new int[scaledTileWidth * scaledTileHeight];
    }
    else {
      _scaledBuffer = null;
    }

    // Forget the tiles already drawn:
    _drawnTiles.clear();
  }

  /**
   * Assembles the tiles from the provided frame and stores them in the internal buffer.
   * @param frame
   *    The TiledImageInfo object containing the tiles as a list.
   */
  private void assembleTiles(TiledImageInfo frame) {
    // Presized to the previous frame's tile count.
    ArrayList<DataTile> newDrawnTiles = new ArrayList<>(_drawnTiles.size());
    
    ArrayList<DataTile> tiles = frame.getTiles();
    
    int tilesLength = tiles.size();

    try {
      // Get a lock to the screen bitmap so the screen's tiles can be drawn:
      _screenBitmap.lock();
      
      // Set while the lock is held, alongside the tile drawing.
      _screenBitmap.setTileWidth(frame.getOffsetX());
      _screenBitmap.setTileHeight(frame.getOffsetY());

      try {
        // Draw each tile not drawn yet, and remember what tiles have been drawn for the next
        // update:
        for (int i = 0; i < tilesLength; ++i) {
          DataTile tile = tiles.get(i);
  
          // Get the tile width/height:
          int tileWidth = frame.getColumnWidth(tile.getColumn());
          // Width and height come per column and per row from the frame, not from the fixed tile
          // size.
          int tileHeight = frame.getRowHeight(tile.getRow());
  
          // Draw the tile onto the Canvas.  This will modify _screenBitmap:
          processTile2(tile, tileWidth, tileHeight,
                       SMPCDecompressor.getPaddedWidth(tileWidth),
                       SMPCDecompressor.getPaddedHeight(tileHeight),
                       tileWidth / _scaleFactor, tileHeight / _scaleFactor);

          // An out-of-memory failure recycled the bitmap, so no further tiles can be drawn:
          if (!_redrawPending) {
            break;
          }
  
          // Every tile in the frame is recorded, including ones processTile2() skipped or failed
          // to draw.
          newDrawnTiles.add(tile);
        }
      }
      finally {
        // Released in finally so an exception from processTile2() cannot leave the screen bitmap
        // locked.
        _screenBitmap.unlock();
      }
    }
    catch (InterruptedException ex) {
      // Only reachable if thread is interrupted while waiting for a lock:
      Log3.log("TiledImageAssembler unable to set lock on _screenBitmap", ex);

      // On interrupt, _drawnTiles keeps the previous frame's set.
      return;
    }

    // Clear away all the old _drawnTiles, and place in the newDrawnTiles:
    _drawnTiles.clear();
    
    // The whole set is replaced. A tile absent from this frame is drawn again when it next
    // appears.
    for (int i = 0, size = newDrawnTiles.size(); i < size; ++i) {
      _drawnTiles.put(newDrawnTiles.get(i), null);
    }
  }

  /**
   * Gets the screen bitmap that can be used for drawing remote images.
   */
  public ScreenBitmap getScreenBitmap() {
    return _screenBitmap;
  }

  /**
   * The listener that gets notified when the screen's size changes, a message should be shown, or
   * a redraw is requested.
   */
  public interface TileListener {
    /**
     * Called after the remote screen size changed.
     *
     * @param oldRemoteWidth
     *    The width in pixels the remote desktop had _before_ the update.
     * @param oldRemoteHeight
     *    The height in pixels the remote desktop had _before_ the update.
     * @param newRemoteWidth
     *    The width in pixels the remote desktop has _after_ the update.
     * @param newRemoteHeight
     *    The height in pixels the remote desktop has _after_ the update.
     * @param newScreenWidth
     *    The width in pixels of the virtual remote screen after the update.
     * @param newScreenHeight
     *    The height in pixels of the virtual remote screen after the update.
     */
    public void onTileUpdated(int oldRemoteWidth,
                              int oldRemoteHeight,
                              int newRemoteWidth,
                              int newRemoteHeight,
                              int newScreenWidth,
                              int newScreenHeight);

    /**
     * Called to report a message to the user.
     *
     * @param messageId
     *    The string resource of the message to display to the user.
     * @param severity
     *    An integer representing the seriousness of the message.
     */
    public void onSizeChanged(int messageId, int severity);
    
    /**
     * Called when the remote screen needs to be redrawn.
     */
    public void onRedraw();
  }
  
  /**
   * Sets the listener so screen update events can be communicated to another object.
   *
   * @param listener
   *    The listener that gets called when the remote screen is updated.
   */
  public synchronized void setListener(TiledImageAssembler.TileListener listener) {
    // Only weakly held. The caller must keep its own strong reference or events stop arriving.
    _listenerRef = new WeakReference<>(listener);
  }

  /**
   * Handles situations where the remote host screen size has changed, the size of each tile has
   * changed, or both.
   *
   * @param frame
   *    Info about the tile's width, height and such.
   */
  protected void handleSizeChanges(TiledImageInfo frame) {
    // Will be true if the scale factor changed along with the remote screen size:
    boolean scaleFactorChanged = false;

    if (frame.getWidth() !=_remoteWidth || frame.getHeight() != _remoteHeight) {
      int oldRemoteWidth = _remoteWidth;
      int oldRemoteHeight = _remoteHeight;

      Log2.info(String.format("TiledImageAssembler::handleSizeChanges - Actual remote screen " +
                              "size changed from (%dx%d) to (%dx%d).\n", oldRemoteWidth,
                              oldRemoteHeight, frame.getWidth(), frame.getHeight()));

      _remoteWidth = frame.getWidth();
      _remoteHeight = frame.getHeight();

      // Recycle the bitmap before allocating another one:
      try {
        // The old bitmap is freed before the scale search, so its memory counts as available to
        // canAllocateBitmap().
        _screenBitmap.recycle();
      }
      catch (InterruptedException ex1) {
        Log2.warn("TiledImageAssembler::handleSizeChanges - Interrupted while recycling Bitmap");
      }
      MemoryMonitor.reclaimMemory();

      int previousScaleFactor = _scaleFactor;
      // The search always restarts at 1:1, so a smaller remote screen can drop back to a lower
      // factor.
      int proposedScaleFactor = 1;

      while (true) {
        try {
          _scaleFactor = calculateScaleFactor(frame.getWidth(),
                                              frame.getHeight(),
                                              proposedScaleFactor);
        }
        catch (OutOfMemoryError e) {
          Log2.warn("TiledImageAssembler::handleSizeChanges - Unable to get a usable scale " +
                    "factor!  Remote screen will not be shown.");

          // Notify the user and quit:
          TiledImageAssembler.TileListener listener = getListener();
          
          if (listener != null) {
            listener.onSizeChanged(R.string.Out_Of_Memory_RemoteScreen, 1);
          }
          _redrawPending = false;

          return;
        }

        try {
          handleScreenSizeChange(frame.getWidth(), frame.getHeight());
        }
        catch (OutOfMemoryError exception) {
          Log2.error(String.format("TiledImageAssembler::handleSizeChanges - " +
                                   "Unexpectedly exceeded VM budget, retrying with higher scale " +
                                   "factor...  (%s)", exception.toString()));

          // The retry doubles the factor that just failed. calculateScaleFactor() throws once this
          // passes 4.
          proposedScaleFactor = _scaleFactor * 2;
          continue;
        }

        break;
      }

      // Report new memory usage:
      Log2.info("TiledImageAssembler::handleSizeChanges - Screen change complete, " +
                "reporting new memory usage:");

      MemoryMonitor.logCurrentStats2();

      TiledImageAssembler.TileListener listener = getListener();
      
      if (listener != null) {
        // Notify the listener:
        listener.onTileUpdated(oldRemoteWidth, oldRemoteHeight, _remoteWidth, _remoteHeight,
                               _screenWidth, _screenHeight);
      }

      // A changed factor changes the scaled tile size and buffers even if the remote tile size is
      // the same.
      if (previousScaleFactor != _scaleFactor) {
        scaleFactorChanged = true;
      }
    }

    // A new scale factor or tile size requires new image buffers:
    if (scaleFactorChanged || frame.getTileWidth() != _tileWidth || frame.getTileHeight() != _tileHeight) {
      handleTileSizeChange(frame.getTileWidth(), frame.getTileHeight());

      // Only this sets the flag, so tiles are assembled only once buffers exist for the current
      // tile size and factor.
      _redrawPending = true;
    }
  }
  
  /**
   * Called when the observable is updated.
   *
   * @param observable
   *    The tiled image info observable that is providing events.
   * @param event
   *    The tiled image info event that contains new image data.
   */
  @Override
  public void update(Observable<TiledImageInfo> observable, TiledImageInfo event) {
    // The update is processed before onRedraw() so the listener redraws the new content.
    // onRedraw() also fires for a null event.
    processUpdate(event);
    
    TileListener listener = getListener();
    
    if (listener != null) {
      listener.onRedraw();
    }
  }
  
  /**
   * Processes the tiled image information contained in the event parameter.
   *
   * @param event
   *    The observable event to process.  May be null.
   */
  protected void processUpdate(TiledImageInfo event) {
    // Size changes are applied first because assembleTiles() relies on the buffers and canvas they
    // set up.
    if (event != null) {
      // Handle updating the offscreen Bitmap's size:
      handleSizeChanges(event);

      // Assemble the tiles onto the off-screen Bitmap:
      if (_redrawPending) {
        assembleTiles(event);
      }
    }
  }
}
