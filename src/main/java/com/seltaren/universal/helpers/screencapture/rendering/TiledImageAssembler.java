/*
 * Builds a local picture of a remote screen out of compressed tiles and draws it into one shared
 * bitmap, shrinking it by a power-of-two factor when memory is short. Each frame enters through
 * updateObserver, which calls processFrame. First, handleSizeChanges reacts to a new screen or
 * tile size: it picks a scale factor, resizes the bitmap, and reallocates the per-tile buffers.
 * Then, if _processTiles is set, processTiles decompresses, scales and draws every tile that the
 * previous frame did not already hold, while the bitmap lock is held. An out-of-memory failure
 * clears _processTiles, which stops drawing until the next size change, and the listener is told
 * through a string resource ID and asked to render after every frame.
 */
package com.seltaren.universal.helpers.screencapture.rendering;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.widget.Toast;

import com.pelvaro.commoncomponents.jni.ImageScalerJNI;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.sharedlib.shared.ExceptionLogger;
import com.seltaren.smpc.SMPCDecompressor;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.util.IObservable;
import com.seltaren.universal.util.IObserver;
import com.seltaren.universal.util.Memory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.TreeMap;

public class TiledImageAssembler implements IObserver<TiledImageInfo> {
	final static private int SCALE_FACTOR_NONE = 1;
	final static private int SCALE_FACTOR_2    = 2;
	/**
	 * calculateScaleFactor starts at 1 and doubles, so only 1, 2 and 4 are ever used; a proposal
	 * of 8 throws.
	 */
	final static private int MAX_SCALE_FACTOR  = 4;

	//these track the size of the remote screen
	private int _actualRemoteScreenWidth;
	private int _actualRemoteScreenHeight;

	//these track the actual remote tile size we're using
	private int _actualRemoteTileWidth;
	private int _actualRemoteTileHeight;

	/**
	 * Stays false until a size change succeeds, and is set false again on out-of-memory. The tile
	 * loop also reads it, so a failure mid-frame stops the remaining tiles.
	 */
	private boolean _processTiles = false;

	/**
	 * Held weakly so the assembler does not keep the listener alive; getListener returns null once
	 * it has been collected.
	 */
	private WeakReference<IListener> _listenerRef;

	private SharedBitmap _screenBitmap = new SharedBitmap();
	private int _scaledRemoteScreenWidth;
	private int _scaledRemoteScreenHeight;
	private int _scaledRemoteTileWidth;
	private int _scaledRemoteTileHeight;
	private int _scaleFactor = SCALE_FACTOR_NONE;
	/**
	 * Used as a set of the tiles already drawn, and its values are always null. A TreeMap with no
	 * comparator needs TileInfo to be Comparable, and equal keys count as duplicates.
	 */
	private TreeMap<TileInfo, Object> _loadedTilesMap = new TreeMap<TileInfo, Object>();
	private SMPCDecompressor _tileDecompressor = new SMPCDecompressor();
	private ImageScalerJNI _imageScaler = new ImageScalerJNI();
	private Rect _tileSourceRect = new Rect();
	private Rect _tileDestinationRect = new Rect();
	/**
	 * Stays null until the first tile size change, and processTile skips every tile while it is
	 * null.
	 */
	private int[] _decompressedTileBuffer = null;
	/**
	 * Stays null at factor 1, where the decompressed buffer is drawn directly.
	 */
	private int[] _scaledTileBuffer = null;
	
	/**
	 * Must be fetched again after every setSize, because the canvas draws into the bitmap that was
	 * current when it was obtained.
	 */
	private Canvas _screenBitmapCanvas;

	//monitor any changes to the bitmap the assembler provides
	public interface IListener {
		public void onRemoteScreenSizeChanged(int previousScreenWidth, int previousScreenHeight, int actualScreenWidth, int actualScreenHeight, int scaledScreenWidth, int scaledScreenHeight);
		public void onShowToast(int messageID, int length);
		public void onTriggerRender();
	}

	public TiledImageAssembler() {
		_screenBitmapCanvas = _screenBitmap.getCanvas();
	}

	/**
	 * Recurses with a doubled factor until the memory check accepts the scaled size. For example,
	 * if 2560x1600 at 1 is refused, 2 is tried for 1280x800 and then 4 for 640x400. A proposal
	 * above 4 throws OutOfMemoryError, so callers see both kinds of failure the same way.
	 */
	private int calculateScaleFactor(int remoteWidth, int remoteHeight, final int proposedScaleFactor) throws OutOfMemoryError {
		final int scaledWidth  = remoteWidth / proposedScaleFactor;
		final int scaledHeight = remoteHeight / proposedScaleFactor;

		if (proposedScaleFactor > MAX_SCALE_FACTOR) {
			Log.info("TiledImageAssembler::calculateScaleFactor - Proposed scale factor exceeds scale limit, giving up.");
			throw new OutOfMemoryError("Proposed scale factor exceeds scale limit.");
		}

		Log.info(String.format("TiledImageAssembler::calculateScaleFactor - Trying %dx%d @ %dx (~%.2fMB)...", remoteWidth, remoteHeight, proposedScaleFactor, (Memory.getBitmapSizeBytes(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888)/1024f)/1024f));
		Memory.logCurrentStats();
		if (!Memory.bitmapAllocRecommended(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888)) {
			Log.info("TiledImageAssembler::calculateScaleFactor - Proposed scale factor exceeds recommended memory threshold, trying again...");
			return calculateScaleFactor(remoteWidth, remoteHeight, proposedScaleFactor * 2);
		}
		return proposedScaleFactor;
	}

	/**
	 * Synchronized with registerListener and unregisterListener, so it reads a consistent
	 * reference while frames may run on another thread.
	 */
	private synchronized IListener getListener() {
		if (_listenerRef != null) {
			return _listenerRef.get();
		} else {
			return null;
		}
	}

	/**
	 * Integer division rounds the scaled size down; for example, 1366 at factor 4 gives 341. The
	 * scaled fields change only after allocation succeeds, so the log shows the old size, and on
	 * OutOfMemoryError they keep their old values for the caller's retry.
	 */
	private void handleScreenSizeChange(final int width, final int height) throws OutOfMemoryError {
		final int newScaledWidth   = width / _scaleFactor;
		final int newScaledHeight  = height / _scaleFactor;

		Log.info(String.format(
				"TiledImageAssembler::handleScreenSizeChange - Using scale factor of %d, virtual remote screen size changing from (%dx%d) to (%dx%d).\n",
				_scaleFactor,
				_scaledRemoteScreenWidth,
				_scaledRemoteScreenHeight,
				newScaledWidth,
				newScaledHeight));

		if (_scaleFactor > SCALE_FACTOR_2) {
			Log.warn(String.format("TiledImageAssembler::handleSizeChanges - Chose slow scaling factor of %d!", _scaleFactor));
		}

		try {
			_screenBitmap.setSize(newScaledWidth, newScaledHeight);
			_screenBitmapCanvas = _screenBitmap.getCanvas();
		} catch (OutOfMemoryError e) {
			Log.warn("TiledImageAssembler::handleScreenSizeChange - Failed to allocate bitmap; not enough memory: " + e.toString());
			throw e;
		} catch (InterruptedException e) {
			Log.error("TiledImageAssembler::handleScreenSizeChange - Interrupted while waiting for lock (setSize)");
			// Turned into an unchecked exception, which propagates out of processFrame and
			// updateObserver.
			throw new RuntimeException("TiledImageAssembler::handleScreenSizeChange - Interrupted while waiting for lock!");
		}

		_scaledRemoteScreenWidth  = newScaledWidth;
		_scaledRemoteScreenHeight = newScaledHeight;
	}

	/**
	 * Stores the new tile sizes and reallocates the scratch buffers for the current _scaleFactor.
	 * It then empties the loaded set, so every tile of the next frame is drawn again.
	 */
	private void handleTileSizeChange(final int width, final int height) {
		final int newScaledTileWidth  = width / _scaleFactor;
		final int newScaledTileHeight = height / _scaleFactor;

		Log.debug(String.format(
				"TiledImageAssembler::handleSizeChanges - Actual tile size changed from (%dx%d) to (%dx%d); using scale factor of %d, virtual remote tile size changing from (%dx%d) to (%dx%d).\n",
				_actualRemoteTileWidth,
				_actualRemoteTileHeight,
				width,
				height,
				_scaleFactor,
				_scaledRemoteTileWidth,
				_scaledRemoteTileHeight,
				newScaledTileWidth,
				newScaledTileHeight));

		_actualRemoteTileWidth  = width;
		_actualRemoteTileHeight = height;

		_scaledRemoteTileWidth  = newScaledTileWidth;
		_scaledRemoteTileHeight = newScaledTileHeight;

		// The buffer is sized to the aligned dimensions, because processTile uses the aligned
		// width as the row stride; Math.max keeps it at least as large as the tile itself.
		final int alignedTileWidth  = Math.max(SMPCDecompressor.getAlignedTileWidth(width), width);
		final int alignedTileHeight = Math.max(SMPCDecompressor.getAlignedTileHeight(height), height);
		_decompressedTileBuffer = new int[alignedTileWidth * alignedTileHeight];
		// At factor 2 the native halving works on the aligned size; for example, aligned 64x64
		// needs 32*32 = 1024 ints. Larger factors go through createScaledBitmap, whose output is
		// the scaled tile size.
		if (_scaleFactor == SCALE_FACTOR_2) {
			_scaledTileBuffer = new int[(alignedTileWidth / SCALE_FACTOR_2) * (alignedTileHeight / SCALE_FACTOR_2)];
		} else if (_scaleFactor != SCALE_FACTOR_NONE) {
			_scaledTileBuffer = new int[newScaledTileWidth * newScaledTileHeight];
		} else {
			_scaledTileBuffer = null;
		}

		_loadedTilesMap.clear();
	}

	/**
	 * Decompresses one tile into the shared buffer, scales it by the path chosen from
	 * _scaleFactor, and draws it into the bitmap at its grid cell. The shared buffers allow only
	 * one tile at a time, and processTiles calls this while holding the bitmap lock.
	 */
	private void processTile(final TileInfo tileInfo, final int actualTileWidth, final int actualTileHeight, final int actualTileWidthForDecompress, final int actualTileHeightForDecompress, final int scaledTileWidth, final int scaledTileHeight) {
		if (tileInfo.isBlank() || _loadedTilesMap.containsKey(tileInfo)) {
			return;
		}

		if (_decompressedTileBuffer == null) {
			Log.debug(String.format("TiledImageAssembler::processTile( ?, %d, %d, %d, %d ) - Image buffer was unavailable", actualTileWidth, actualTileHeight, scaledTileWidth, scaledTileHeight));
			return;
		}

		try {
			_tileDecompressor.decompress(_decompressedTileBuffer, tileInfo.getData(), actualTileWidth, actualTileHeight);
		} catch (OutOfMemoryError e) {
			Log.error("TiledImageAssembler::processTile - Ran out of memory!  Remote screen will not be shown.");
			//recycle the bitmap for remote screen to release some memory
			try {
				_screenBitmap.recycle();
			} catch (InterruptedException e1) {
				Log.info("TiledImageAssembler::processTile - Interrupted while waiting for lock (recycle)");
			}

			//Clean up as much as we can
			Memory.forceHardGC();
			
			IListener listener = getListener();
			if (listener != null) {
				listener.onShowToast(R.string.Out_Of_Memory_RemoteScreen, Toast.LENGTH_LONG);
			}

			_processTiles = false;
			return;
		} catch (Exception e) {
			ExceptionLogger.log("TiledImageAssembler.processTile()", e);
			Log.debug(String.format("TiledImageAssembler::processTile( ?, %d, %d, %d, %d ) - failed to decode tile: %s\n", actualTileWidth, actualTileHeight, scaledTileWidth, scaledTileHeight, e.toString()));
			return;
		}

		int[] tileBufferToUse;
		int tileBufferWidth;
		// The row stride is the aligned width, but the source rectangle is the real tile size, so
		// alignment padding is never drawn.
		if (_scaleFactor == SCALE_FACTOR_NONE) {
			tileBufferToUse = _decompressedTileBuffer;
			tileBufferWidth = actualTileWidthForDecompress;
			_tileSourceRect.set(0, 0, actualTileWidth, actualTileHeight);
		} else if (_scaleFactor == SCALE_FACTOR_2) {
			// The native code halves the whole aligned block, so the stride is half the aligned
			// width; for example, 64 becomes 32.
			_imageScaler.downScaleBy2(_decompressedTileBuffer, actualTileWidthForDecompress, actualTileHeightForDecompress, _scaledTileBuffer);
			tileBufferToUse = _scaledTileBuffer;
			tileBufferWidth = actualTileWidthForDecompress / SCALE_FACTOR_2;
			_tileSourceRect.set(0, 0, scaledTileWidth, scaledTileHeight);
		} else {
			// Larger scale factors are scaled through a temporary bitmap.
			final int actualTileWidth_CanvasScaled = actualTileWidth / _scaleFactor;
			final int actualTileHeight_CanvasScaled = actualTileHeight / _scaleFactor;

			Bitmap tileBitmap = Bitmap.createBitmap(
					_decompressedTileBuffer, 0, actualTileWidthForDecompress,
					actualTileWidth, actualTileHeight,
					Bitmap.Config.ARGB_8888);

			Bitmap scaledTileBitmap = Bitmap.createScaledBitmap(tileBitmap, actualTileWidth_CanvasScaled, actualTileHeight_CanvasScaled, false);
			// Freed at once, because only the scaled copy's pixels are needed.
			tileBitmap.recycle();

			scaledTileBitmap.getPixels(_scaledTileBuffer, 0, actualTileWidth_CanvasScaled, 0, 0,
					actualTileWidth_CanvasScaled, actualTileHeight_CanvasScaled);
			tileBufferToUse = _scaledTileBuffer;
			tileBufferWidth = actualTileWidth_CanvasScaled;

			_tileSourceRect.set(0, 0, actualTileWidth_CanvasScaled, actualTileHeight_CanvasScaled);
		}

		_tileDestinationRect.set(_tileSourceRect);
		// The offset uses the full scaled tile size rather than this tile's own size, so narrower
		// edge tiles still land in place. For example, column 3 with a scaled tile width of 32
		// starts at x = 96.
		_tileDestinationRect.offsetTo(tileInfo.getColumn() * _scaledRemoteTileWidth, tileInfo.getRow() * _scaledRemoteTileHeight);

		_screenBitmapCanvas.drawBitmap(
				tileBufferToUse, 0,
				tileBufferWidth,
				_tileDestinationRect.left,
				_tileDestinationRect.top,
				_tileDestinationRect.width(),
				_tileDestinationRect.height(),
				false /* hasAlpha */,
				null /* paint */);
	}

	/**
	 * Sets the cursor position and draws the frame's tiles in list order while holding the bitmap
	 * lock, and always releases it in finally. It then replaces the loaded set with the tiles this
	 * frame reached.
	 */
	private void processTiles(final TiledImageInfo imageInfo) {
		ArrayList<TileInfo> tiles = imageInfo.getTiles();
		ArrayList<TileInfo> processedTiles = new ArrayList<TileInfo>(_loadedTilesMap.size());
		int tileCount = tiles.size();

		try {
			_screenBitmap.lock();
			_screenBitmap.setCursorPositionX(imageInfo.getCursorPositionX());
			_screenBitmap.setCursorPositionY(imageInfo.getCursorPositionY());

			try {
				for (int i = 0; i < tileCount && _processTiles; i++) {
					TileInfo currentTile = tiles.get(i);
					final int currentTileWidth = imageInfo.getTileWidthForColumn(currentTile.getColumn());
					final int currentTileHeight = imageInfo.getTileHeightForRow(currentTile.getRow());
					// The aligned sizes serve as buffer stride and dimensions for scaling, while
					// the decompressor itself receives the real tile size.
					final int currentTileWidthForDecompressor = SMPCDecompressor.getAlignedTileWidth(currentTileWidth);
					final int currentTileHeightForDecompressor = SMPCDecompressor.getAlignedTileHeight(currentTileHeight);
					final int currentTileWidth_CanvasScaled = currentTileWidth / _scaleFactor;
					final int currentTileHeight_CanvasScaled = currentTileHeight / _scaleFactor;
					processTile(currentTile, currentTileWidth, currentTileHeight, currentTileWidthForDecompressor, currentTileHeightForDecompressor, currentTileWidth_CanvasScaled, currentTileHeight_CanvasScaled);
					// Tiles skipped because they were already loaded are recorded too, so they
					// stay marked as drawn in the next frame.
					processedTiles.add(currentTile);
				}
			} finally {
				_screenBitmap.unlock();
			}
		} catch (InterruptedException e) {
			ExceptionLogger.log("TiledImageAssembler unable to set lock on _screenBitmap", e);
			// Returns before touching the loaded set, so the previous frame's record is kept.
			return;
		}

		//the tiles of this frame become the loaded tiles
		_loadedTilesMap.clear();

		// Tiles missing from this frame drop out of the set, so they are drawn again if they come
		// back. After an out-of-memory stop, only the tiles reached before the stop are kept.
		int processedTileCount = processedTiles.size();
		for (int i = 0; i < processedTileCount; i++) {
			_loadedTilesMap.put(processedTiles.get(i), null);
		}
	}

	/**
	 * The same SharedBitmap instance is returned for the assembler's whole life, because size
	 * changes resize it in place.
	 */
	public SharedBitmap getScreenBitmap() {
		return _screenBitmap;
	}

	/**
	 * The remote sizes start at zero, so the first frame always takes the screen branch. A screen
	 * change recycles the bitmap, searches for a scale factor, and resizes. A tile size change, or
	 * a change of factor, then rebuilds the tile buffers.
	 */
	protected void handleSizeChanges(final TiledImageInfo imageInfo) {
		//keep our actual remote screen size up to date
		boolean forceTileChange = false;
		if (imageInfo.getScreenWidth() != _actualRemoteScreenWidth || imageInfo.getScreenHeight() != _actualRemoteScreenHeight) {
			final int previousWidth  = _actualRemoteScreenWidth;
			final int previousHeight = _actualRemoteScreenHeight;

			Log.info(String.format(
					"TiledImageAssembler::handleSizeChanges - Actual remote screen size changed from (%dx%d) to (%dx%d).\n",
					previousWidth,
					previousHeight,
					imageInfo.getScreenWidth(),
					imageInfo.getScreenHeight()));

			_actualRemoteScreenWidth  = imageInfo.getScreenWidth();
			_actualRemoteScreenHeight = imageInfo.getScreenHeight();

			//recycle the old bitmap (if any)
			try {
				// Frees the old bitmap before allocating the new one, so the two never take memory
				// at the same time.
				_screenBitmap.recycle();
			} catch (InterruptedException e1) {
				Log.warn("TiledImageAssembler::handleSizeChanges - Interrupted while recycling Bitmap");
			}

			//Clean up as much as we can
			Memory.forceHardGC();

			//find out the scaling factor of the screen we'll use on the device canvas
			boolean assemblyComplete = false;
			final int previousScaleFactor = _scaleFactor;
			// The search restarts at 1 each time, so a smaller screen can go back to full
			// resolution.
			int proposedScaleFactor = 1;
			while (!assemblyComplete) {
				try {
					_scaleFactor = calculateScaleFactor(imageInfo.getScreenWidth(), imageInfo.getScreenHeight(), proposedScaleFactor);
				} catch (IllegalArgumentException | OutOfMemoryError e) {
					Log.warn("TiledImageAssembler::handleSizeChanges - Unable to get a usable scale factor!  Remote screen will not be shown.");
					IListener listener = getListener();
					if (listener != null) {
						listener.onShowToast(R.string.Out_Of_Memory_RemoteScreen, Toast.LENGTH_LONG);
					}
					
					_processTiles = false;
					return;
				}

				try {
					handleScreenSizeChange(imageInfo.getScreenWidth(), imageInfo.getScreenHeight());
					assemblyComplete = true;
				} catch (OutOfMemoryError e) {
					Log.error(String.format("TiledImageAssembler::handleSizeChanges - Unexpectedly exceeded VM budget, retrying with higher scale factor...  (%s)", e.toString()));
					// Retries from double the chosen factor. For example, if factor 2 passed the
					// check but the allocation failed, 4 is tried next; after 4, the proposal of 8
					// throws, and the catch above gives up.
					proposedScaleFactor = _scaleFactor * 2;
				}
			}

			Log.info("TiledImageAssembler::handleSizeChanges - Screen change complete, reporting new memory usage:");
			Memory.logCurrentStats();

			IListener listener = getListener();
			if (listener != null) {
				listener.onRemoteScreenSizeChanged(
						previousWidth,
						previousHeight,
						_actualRemoteScreenWidth,
						_actualRemoteScreenHeight,
						_scaledRemoteScreenWidth,
						_scaledRemoteScreenHeight);
			}

			// The tile buffers were sized for the old factor, so the tile branch below must
			// rebuild them even when the tile size is unchanged.
			forceTileChange = previousScaleFactor != _scaleFactor;
			// The new bitmap is blank, so every tile of the next frame must be drawn.
			_loadedTilesMap.clear();
			_processTiles = true;
		}

		if (forceTileChange || imageInfo.getTileWidth() != _actualRemoteTileWidth || imageInfo.getTileHeight() != _actualRemoteTileHeight) {
			handleTileSizeChange(imageInfo.getTileWidth(), imageInfo.getTileHeight());
			_processTiles = true;
		}
	}

	/**
	 * A null frame is ignored, but updateObserver still asks the listener to render.
	 */
	protected void processFrame(final TiledImageInfo imageInfo) {
		if (imageInfo != null) {
			handleSizeChanges(imageInfo);

			if (_processTiles) {
				processTiles(imageInfo);
			}
		}
	}
	
	/**
	 * Replaces any earlier listener, since only one is kept.
	 */
	public synchronized void registerListener(IListener listener) {
		_listenerRef = new WeakReference<IListener>(listener);
	}

	public synchronized void unregisterListener() {
		_listenerRef = null;
	}

	/**
	 * Render is triggered after every frame, even when no tile was drawn.
	 */
	@Override
	public void updateObserver(IObservable<TiledImageInfo> observable, TiledImageInfo data) {
		processFrame(data);

		IListener listener = getListener();
		if (listener != null) {
			listener.onTriggerRender();
		}
	}
}
