package com.seltaren.platform.transportLayer;

import com.seltaren.platform.device.IDeviceFactory;

/**
 * Interface for the top level of the transport architecture.
 *
 */
public interface ITransportStack extends IStack
{
  void setDeviceFactory(IDeviceFactory factory);
  void init(ConnectRequest req, int joinTimeout);
  void registerChannel(IPeerChannelAdaptor channel);
  void setConnectionId(Object connectionId);
  void close();
  void shutdown();

  /**
   * @return true if wired properly, false if something bad happened, e.g. invalid job or failure to connect.
   */
  boolean wire();
  void unwire();
}
