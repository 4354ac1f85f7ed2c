package com.seltaren.platform.device;

import com.seltaren.foundation.utils.ServerUrl;

/**
 * The factory interface for creating devices with abstract interface policies.
 * 
 * The device is chosen by the configured connection method.
 */
public interface IDeviceFactory {
    /**
     * Once configured the factory can be used to create a device that will
     * respect the desired connection method.
     * 
     * @return a new Device instance
     */
    IDevice createDevice();

    void setMethod(int method);

    void setServer(ServerUrl[] urls);
}
