/*
 * Callback interface through which a driver is asked to handle a timeout.
 */
package com.seltaren.platform.schedulingLayer;

public interface ITimerDriver {
    public void driveTimeout();
}
