/*
 * A stack layer that sits on a device. It joins the stack, push-driver and pull-driver roles and
 * adds setup, a parent link and device read and write calls.
 */
package com.seltaren.platform.transportLayer;

import com.seltaren.platform.device.IPullDriver;
import com.seltaren.platform.device.IPushDriver;

public interface IDeviceStack extends IStack, IPushDriver, IPullDriver {
    public int init();

    public void setParent( IStack parent );

    public void read();

    public void write();
}
