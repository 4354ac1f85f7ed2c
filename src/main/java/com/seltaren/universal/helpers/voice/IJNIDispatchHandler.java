package com.seltaren.universal.helpers.voice;

/**
 * An interface to support an event dispatched from the JNI
 * layer to the Java layer.
 */
public interface IJNIDispatchHandler {

    /**
     * The base handle dispatch for JNI callbacks.
     */
    public int handleDispatch(int eventId, String args);

}
