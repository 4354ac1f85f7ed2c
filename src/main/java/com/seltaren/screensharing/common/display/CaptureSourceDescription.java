/*
 * Holds a captured screen's size and tile size, and compares and hashes descriptions by all four
 * numbers.
 */
package com.seltaren.screensharing.common.display;

/**
 * The size of a captured screen and of its tiles.
 */
public class CaptureSourceDescription {
	public int width;
	public int height;
	public int tileWidth;
	public int tileHeight;

	public boolean equals(Object other) {
		if (!(other instanceof CaptureSourceDescription)) {
			return false;
		}
		CaptureSourceDescription that = (CaptureSourceDescription) other;
		return width == that.width && height == that.height
				&& tileWidth == that.tileWidth && tileHeight == that.tileHeight;
	}

	public int hashCode() {
		// With width 2, height 3 and tiles 0 by 0, this gives ((2*31+3)*31+0)*31+0 = 62465.
		return ((width * 31 + height) * 31 + tileWidth) * 31 + tileHeight;
	}
}
