package com.seltaren.screensharing.common.display.messages;

import com.seltaren.foundation.colException.COLException;

import java.io.IOException;

/**
 * Position and size are known only after setScreenProperties. Until then the x, y, width and
 * height getters throw.
 */
public class Tile implements DisplayMessage {

	/** Absolute x position of this tile upper left corner */
	private int _x = -1;
	/** Absolute y position of this tile upper left corner */
	private int _y = -1;
	/** This tile's width */
	private int _width = -1;
	/** This tile's height */
	private int _height = -1;
	private int _row;
    private int _col;
	private byte[] _content;
	
	// CONSTRUCTOR

	/**
	 * Constructs a Tile from its position and content
	 * 
	 * @param col The tile's column index
	 * @param row The tile's row index
	 * @param content 
	 * @throws IOException
	 */
	public Tile(int col, int row, byte[] content) throws IOException {
	    _row = row;
	    _col = col;
	    _content = content;
	}
	

	// OPERATIONS

	public int getX() {
		_checkForError();
		return _x;
	}
	public int getY() {
		_checkForError();
		return _y;
	}
	public int getWidth() {
		_checkForError();
		return _width;
	}
	public int getHeight() {
		_checkForError();
		return _height;
	}

	public int getRow() {
	    return _row;
	}
	public int getColumn() {
	    return _col;
	}
	
	/**
	 * -1 marks each of the four geometry fields as not yet set.
	 */
	private void _checkForError() {
		if (_x == -1 || _y == -1 || _width == -1 || _height == -1) {
			throw new COLException(this, " Erroneous use of getter method." +
					" Screen properties should be set before the getter.");
		}
	}
	
    public byte[] getContent() throws IOException {
		return _content;
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString() {
        StringBuffer buffer = new StringBuffer();
        
        buffer.append("(row:").append(_row).append(", col:").append(_col).append(");");
        buffer.append("content_length: ").append(_content.length);
        
        return buffer.toString();
    }

	/**
	 * Computes this tile's position and size, clipping it to the screen edges.
	 */
	public void setScreenProperties(int screenWidth, int screenHeight, 
			int tileWidth, int tileHeight) {

		// Edge tiles are clipped. Example: screen width 1000, tile width 64, column 15 gives x =
		// 960. Since 960 + 64 > 1000, the width becomes 40.
		_x = _col * tileWidth;
		_y = _row * tileHeight;

		_width = _x + tileWidth > screenWidth ? 
				screenWidth - _x : tileWidth;
		
		_height = _y + tileHeight > screenHeight ? 
				screenHeight - _y : tileHeight;
	}

}
