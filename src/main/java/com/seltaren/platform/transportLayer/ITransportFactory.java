package com.seltaren.platform.transportLayer;

import com.seltaren.platform.device.IDeviceFactory;

public interface ITransportFactory {
   public IDeviceFactory createDeviceFactory();
   /**
    * Builds a session stack that reports join results to session.
    */
   public ITransportStack createTransport(ISession session);
}
