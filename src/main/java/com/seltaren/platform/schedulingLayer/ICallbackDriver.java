/*
 * Callback interface through which a driver is asked to run its callback.
 */
package com.seltaren.platform.schedulingLayer;

public interface ICallbackDriver {
    public void driveCallback();
}
