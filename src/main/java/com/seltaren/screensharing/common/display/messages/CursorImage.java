/*
 * Display message carrying the cursor bitmap's width, height, xor flag and data bytes, each set
 * once by the constructor.
 */
package com.seltaren.screensharing.common.display.messages;

/**
 * The image of the presenter's cursor.
 */
public class CursorImage implements DisplayMessage {
	public final int width;
	public final int height;
	public final boolean xor;
	public final byte[] data;

	public CursorImage(int width, int height, boolean xor, byte[] data) {
		this.width = width;
		this.height = height;
		this.xor = xor;
		this.data = data;
	}
}
