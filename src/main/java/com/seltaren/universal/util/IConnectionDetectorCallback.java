package com.seltaren.universal.util;

// Callback for the ConnectionDetector
public interface IConnectionDetectorCallback 
{
    /**
     * Called on the detector thread, not the UI thread, after a test connection succeeds.
     */
    public void connectionEstablished();
}
