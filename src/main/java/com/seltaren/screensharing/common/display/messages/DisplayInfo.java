package com.seltaren.screensharing.common.display.messages;

/**
 * The size of the shared screen and of the tiles it is cut into.
 */
public class DisplayInfo implements DisplayMessage {
	public final int screenWidth;
	public final int screenHeight;
	public final int tileWidth;
	public final int tileHeight;

	public DisplayInfo(int screenWidth, int screenHeight, int tileWidth, int tileHeight) {
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
	}

	public String toString() {
		return "DisplayInfo(" + screenWidth + "x" + screenHeight + ", tiles " + tileWidth + "x" + tileHeight + ")";
	}
}
