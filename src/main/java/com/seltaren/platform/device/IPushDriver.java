package com.seltaren.platform.device;

/**
 * <p>
 * Callback interface through which a driver is asked to push output data
 * to its device.
 */
public interface IPushDriver {
    /**
     * This method is called to push output data to this device.
     */
    public void drivePush();

    /**
     * Tells whether this driver's device has data to push.
     */
    public boolean canPush();
}
