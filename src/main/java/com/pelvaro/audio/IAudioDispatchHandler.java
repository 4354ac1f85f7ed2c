package com.pelvaro.audio;

/**
 * Receives the events that the native audio engine dispatches to the Java layer.
 */
public interface IAudioDispatchHandler {

	/**
	 * Handles one event from the engine; args carries the event's parameters.
	 */
	public int handleDispatch(int eventId, String args);
}
