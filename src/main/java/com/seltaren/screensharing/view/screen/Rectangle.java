package com.seltaren.screensharing.view.screen;

/**
 * An area of the screen image, relative to its origin.
 */
public class Rectangle {
	public int x;
	public int y;
	public int width;
	public int height;
}
