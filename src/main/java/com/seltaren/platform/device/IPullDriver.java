package com.seltaren.platform.device;

/**
 * <p>
 * Callback interface through which a driver is asked to pull input data
 * from its device.
 */
public interface IPullDriver {
    /**
     * This method is called to pull input data from this device.
     */
    public void drivePull();

    /**
     * Tells whether new data can be pulled from this device.
     */
    public boolean canPull();
}
