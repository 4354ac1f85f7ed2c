package com.seltaren.platform.device;

/**
 * Receives the events that an <code>IDevice</code> reports (see
 * <code>AbstractDevice._reportEvent</code>).
 */
public interface IDeviceListener {
    void handleDeviceEvent(int event);
}
