package com.seltaren.screensharing.common.display.messages;

/**
 * A message of the screen-sharing stream: display info, tile, cursor position or cursor image.
 */
public interface DisplayMessage {
}
