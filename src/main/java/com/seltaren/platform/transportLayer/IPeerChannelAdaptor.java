package com.seltaren.platform.transportLayer;

/**
 * An IStack that also exposes its channel and a cleanup call.
 */
public interface IPeerChannelAdaptor extends IStack {
   ChannelUUId getChannelID();
   void cleanup();
}
