/*
 * Describes one frame from the remote screen: screen and tile sizes, compression mode, cursor
 * state, and the tiles the frame carries. From the sizes, updateDerivedValues works out the index
 * of the last column and row and how big their possibly partial tiles are; getTileWidthForColumn
 * and getTileHeightForRow answer from these values. deserializeEpoch reads the header in a fixed
 * order, checks the sizes, and only then derives the grid; tiles are added later through addTile.
 */
package com.seltaren.universal.helpers.screencapture.rendering;

import com.seltaren.foundation.utils.DataBuffer;

import java.io.IOException;
import java.util.ArrayList;

public class TiledImageInfo {
	private ImageInfo _imageInfo = new ImageInfo();
	private int _cursorPositionX;
	private int _cursorPositionY;
	private boolean _isCursorVisible;
	/**
	 * getTiles returns this list itself, so callers share and can change it.
	 */
	private ArrayList<TileInfo> _tileList = new ArrayList<TileInfo>();
	
	//derived values
	private int _cornerTileIndexX;
	private int _cornerTileIndexY;
	private int _cornerTileWidth;
	private int _cornerTileHeight;
	
	/**
	 * An inner (non-static) class, so creating one needs an enclosing TiledImageInfo.
	 */
	public class ImageInfo {
		protected int _screenSizeWidth;
		protected int _screenSizeHeight;
		protected int _tileSizeWidth;
		protected int _tileSizeHeight;
		protected int _compressionMode;
		
		private ImageInfo() {}
		
		public ImageInfo(int screenSizeWidth, int screenSizeHeight, int tileSizeWidth, int tileSizeHeight, int compressionMode) {
			_screenSizeWidth = screenSizeWidth;
			_screenSizeHeight = screenSizeHeight;
			_tileSizeWidth = tileSizeWidth;
			_tileSizeHeight = tileSizeHeight;
			_compressionMode = compressionMode;
		}
		
		public ImageInfo(ImageInfo info) {
			set(info);
		}
		
		/**
		 * Copies all five fields and rejects null.
		 */
		public void set(ImageInfo info) {
			if (info == null) {
				throw new IllegalArgumentException("imageInfo cannot be null");
			}
			
			_screenSizeWidth = info._screenSizeWidth;
			_screenSizeHeight = info._screenSizeHeight;
			_tileSizeWidth = info._tileSizeWidth;
			_tileSizeHeight = info._tileSizeHeight;
			_compressionMode = info._compressionMode;
		}
	}
	
	/**
	 * Used only by deserializeEpoch, which fills the fields itself and derives the grid after
	 * validating.
	 */
	private TiledImageInfo() {}
	
	public TiledImageInfo(int screenSizeWidth, int screenSizeHeight, int tileSizeWidth, int tileSizeHeight, int compressionMode) {
		_imageInfo._screenSizeWidth = screenSizeWidth;
		_imageInfo._screenSizeHeight = screenSizeHeight;
		_imageInfo._tileSizeWidth = tileSizeWidth;
		_imageInfo._tileSizeHeight = tileSizeHeight;
		_imageInfo._compressionMode = compressionMode;
		
		updateDerivedValues();
	}
	
	public TiledImageInfo(ImageInfo info) {
		_imageInfo.set(info);
		updateDerivedValues();
	}
	
	/**
	 * Reads screen width, screen height, compression mode, tile width, and tile height, in that
	 * order, which differs from the constructor's parameter order. An IOException from the buffer
	 * or from validation is rethrown as a RuntimeException.
	 */
	public static TiledImageInfo deserializeEpoch(DataBuffer imageDataBuffer) {
		try {
			TiledImageInfo tiledImageInfo = new TiledImageInfo();
			tiledImageInfo._imageInfo._screenSizeWidth = imageDataBuffer.readInt();
			tiledImageInfo._imageInfo._screenSizeHeight = imageDataBuffer.readInt();
			tiledImageInfo._imageInfo._compressionMode = imageDataBuffer.readInt();
			tiledImageInfo._imageInfo._tileSizeWidth = imageDataBuffer.readInt();
			tiledImageInfo._imageInfo._tileSizeHeight = imageDataBuffer.readInt();
			
			// One unsigned byte and four ints follow, and they are read only to move past them.
			imageDataBuffer.readUnsignedByte();
			imageDataBuffer.readInt();
			imageDataBuffer.readInt();
			imageDataBuffer.readInt();
			imageDataBuffer.readInt();
			
			// Validation must come first, because updateDerivedValues divides by the tile sizes
			// and a zero would throw ArithmeticException.
			if (!tiledImageInfo.hasValidDimensions()) {
				throw new IOException(String.format("invalid image dimensions: screen %dx%d, tile %dx%d",
						tiledImageInfo._imageInfo._screenSizeWidth,
						tiledImageInfo._imageInfo._screenSizeHeight,
						tiledImageInfo._imageInfo._tileSizeWidth,
						tiledImageInfo._imageInfo._tileSizeHeight));
			}
			
			tiledImageInfo.updateDerivedValues();
			
			return tiledImageInfo;
		} catch (IOException e) {
			throw new RuntimeException("TiledImageInfo::deserialize() - failed to deserialize epoch", e);
		}
	}
	
	/**
	 * The products are widened to long, so an area that overflows int is caught; for example,
	 * 50000x50000 = 2.5e9 exceeds Integer.MAX_VALUE and is rejected.
	 */
	private boolean hasValidDimensions() {
		return _imageInfo._screenSizeWidth > 0
				&& _imageInfo._screenSizeHeight > 0
				&& _imageInfo._tileSizeWidth > 0
				&& _imageInfo._tileSizeHeight > 0
				&& (long) _imageInfo._screenSizeWidth * _imageInfo._screenSizeHeight <= Integer.MAX_VALUE
				&& (long) _imageInfo._tileSizeWidth * _imageInfo._tileSizeHeight <= Integer.MAX_VALUE;
	}
	
	/**
	 * Subtracting 1 makes an exact multiple end with a full tile. A 1366 width with 256-pixel
	 * tiles gives index 1365/256 = 5 and corner width 1366 - 1280 = 86, while 1280 gives index 4
	 * and corner width 256.
	 */
	private void updateDerivedValues() {
		_cornerTileIndexX = ((_imageInfo._screenSizeWidth - 1) / _imageInfo._tileSizeWidth);
		_cornerTileIndexY = ((_imageInfo._screenSizeHeight - 1) / _imageInfo._tileSizeHeight);
		
		_cornerTileWidth = _imageInfo._screenSizeWidth - (_cornerTileIndexX * _imageInfo._tileSizeWidth);
		_cornerTileHeight = _imageInfo._screenSizeHeight - (_cornerTileIndexY * _imageInfo._tileSizeHeight);
	}
	
	public void addTile(TileInfo tileInfo) {
		if (tileInfo == null) {
			throw new IllegalArgumentException("tileInfo cannot be null");
		}
		
		_tileList.add(tileInfo);
	}
	
	public int getCompressionMode() {
		return _imageInfo._compressionMode;
	}
	
	public int getCursorPositionX() {
		return _cursorPositionX;
	}
	
	public int getCursorPositionY() {
		return _cursorPositionY;
	}
	
	/**
	 * Returns a copy, so callers cannot change this frame's sizes.
	 */
	public ImageInfo getImageInfo() {
		return new ImageInfo(_imageInfo);
	}
	
	public int getScreenHeight() {
		return _imageInfo._screenSizeHeight;
	}
	
	public int getScreenWidth() {
		return _imageInfo._screenSizeWidth;
	}
	
	public int getTileCount() {
		return _tileList.size();
	}
	
	public int getTileHeight() {
		return _imageInfo._tileSizeHeight;
	}
	
	/**
	 * Rows before the last use the full tile height, and the last row uses the derived corner
	 * height; any index outside 0 to the last row throws.
	 */
	public int getTileHeightForRow(int rowIndex) {
		if (rowIndex < 0 || rowIndex > _cornerTileIndexY) {
			throw new IllegalArgumentException(String.format("row %d is out of bounds", rowIndex));
		}
		return (rowIndex < _cornerTileIndexY) ? _imageInfo._tileSizeHeight : _cornerTileHeight;
	}
	
	public int getTileWidth() {
		return _imageInfo._tileSizeWidth;
	}
	
	public int getTileWidthForColumn(int columnIndex) {
		if (columnIndex < 0 || columnIndex > _cornerTileIndexX) {
			throw new IllegalArgumentException(String.format("column %d is out of bounds", columnIndex));
		}
		return (columnIndex < _cornerTileIndexX) ? _imageInfo._tileSizeWidth : _cornerTileWidth;
	}
	
	public ArrayList<TileInfo> getTiles() {
		return _tileList;
	}
	
	public boolean isCursorVisible() {
		return _isCursorVisible;
	}
	
	public void setCursorPosition(int x, int y) {
		_cursorPositionX = x;
		_cursorPositionY = y;
	}
	
	public void setCursorVisible(boolean visible) {
		_isCursorVisible = visible;
	}
}
