package com.seltaren.screensharing.view.screen;

import com.seltaren.foundation.colException.COLException;
import com.seltaren.screensharing.common.display.messages.CursorImage;
import com.seltaren.screensharing.common.display.messages.CursorPosition;
import com.seltaren.screensharing.common.display.messages.DisplayInfo;
import com.seltaren.screensharing.common.display.messages.DisplayMessage;
import com.seltaren.screensharing.common.display.messages.Tile;

/**
 * A base class that implements the functional part of the Screen
 */
public abstract class Screen {
	
	/** The area, relative to the image origin, that occupies the entire image. */
	protected Rectangle dirty_area;
	
	/** The x offset from the image origin to the cursor hot-spot location. */
	protected int cursor_hot_spot_x = 0;
	
	/** The y offset from the image origin to the cursor hot-spot location.. */
	protected int cursor_hot_spot_y = 0;
	
	/** Indicates whether the cursor image should be drawn in the same color
	 * as the background color, such that the existing viewer screen shows
	 * through all pixels that would be covered by the opaque cursor if it
	 * were drawn in any other color. */
	protected boolean xor_cursor = false;
	
	/** The cursor's x position at the beginning of a set of updates */
	protected int new_cursor_x = 0;
	
	/** The cursor's y position at the beginning of a set of updates */
	protected int new_cursor_y = 0;
	
	/** The cursor's visibility at the beginning of a set of updates */
	protected boolean new_cursor_visible = true;
	
	/** The cursor's visibility */
	protected boolean cursor_visible = true;
	
	/** true until the first update of a set of updates is handled. */
	protected boolean first_update = true;
	

	/**
	 * Updates the current GUI representation of the screen by using
	 * the meta-information available in <code>msg</code>.
	 *
	 * @param    msg  a DisplayMessage
	 */
    public void update(DisplayMessage msg) {
        // Display info does not start a set of updates, so it leaves the cursor drawn and
        // first_update unchanged.
        if (msg instanceof DisplayInfo) {
            updateDisplayInfo((DisplayInfo) msg);
        } else {
            // The first update must not draw a cursor at (0,0)
            // if cursor positions are not being sent
            firstUpdate();
            if (msg instanceof Tile) {
                updateTile((Tile) msg);
            } else if (msg instanceof CursorPosition) {
                updateCursorPosition((CursorPosition) msg);
            } else if (msg instanceof CursorImage) {
                updateCursorImage((CursorImage) msg);
            } else {
                throw new COLException(this, "Unknown DisplayMessage type");
            }
        }
    }
    
    protected void updateCursorPosition(CursorPosition msg) {
        // Store the cursor info until the update is committed,
        // to avoid drawing unrelated cursors and/or images
        new_cursor_x = msg.getX();
        new_cursor_y = msg.getY();
        new_cursor_visible = msg.getVisible();
    }
    
    /**
     * Ends a set of updates. After refresh, the next tile or cursor message removes the cursor
     * again before it is applied.
     */
    public void commitUpdates() {
    	refresh();
        // It is possible for an updates to contain no tiles, so constantly
        // set first_update to true
        first_update = true;
    }
    
    public Rectangle getDirtyArea() {
        return dirty_area;
    }
	
    /** Does what is necessary for the first update of a set of updates. */
    protected void firstUpdate() {
        // The cursor is removed at most once per set, before the first tile or cursor message, so
        // later drawing in the set starts without the old cursor.
        if (first_update) {
            first_update = false;
            removeCursor();
        }
    }

    /** Cleans/initializes the viewer window. 
     *  It is expected that this method will also reset all the variables to their original values */
    public abstract void emptyScreen();
    
    /** Refreshes the viewer window to show pending updates */
    protected abstract void refresh();
    
    /** Undraws the cursor (if drawn) */
    protected abstract void removeCursor();
    
    /** Updates the cursor image */
    protected abstract void updateCursorImage(CursorImage img);
    
    /** Updates and normalizes the display information such as the height and 
     * width and moves these values to the appropriate receiving variables */
    protected abstract void updateDisplayInfo(DisplayInfo info);
    
    /** Decodes and draws tiles */
    protected abstract void updateTile(Tile tile);

}
