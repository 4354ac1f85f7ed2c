package com.seltaren.screensharing.common.display.messages;

/**
 * Where the presenter's cursor is, and whether it shows.
 */
public class CursorPosition implements DisplayMessage {
	private final int _x;
	private final int _y;
	private final boolean _visible;

	public CursorPosition(int x, int y, boolean visible) {
		_x = x;
		_y = y;
		_visible = visible;
	}

	public int getX() {
		return _x;
	}

	public int getY() {
		return _y;
	}

	public boolean getVisible() {
		return _visible;
	}
}
