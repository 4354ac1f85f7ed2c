/*
 * Declares the endpoint session operations that EPSession implements and that state managers reach
 * through their session reference, for example to get the user peer or the participant ID.
 */
package com.seltaren.platform.sessionLayer;

import com.seltaren.foundation.utils.IntegerSet;
import com.seltaren.platform.routingLayer.DeliveryProperties;
import com.seltaren.platform.routingLayer.IRawEpochListener;
import com.seltaren.platform.routingLayer.IUserPeer;
import com.seltaren.platform.transportLayer.ChannelUUId;
import com.seltaren.platform.transportLayer.ConnectRequest;

/**
 * Endpoint session interface
 */
public interface IEPSession {

    /**
     * In EPSession this is zero before join(), then the request's participant ID, which the
     * initial join response overwrites.
     */
    public int getParticipantId();

    public void setListener(ISessionListener listener);

    public void setConnectionMethod(int method);

    public void handleServerDesc(MCSElement el);

    public void shutdown();

    /**
     * EPSession throws COLException unless its server list was set first.
     */
    public void join(ConnectRequest req, int timeout);

    public void subscribeSystemChannel(ChannelUUId uuid,
                       DeliveryProperties props,
                       IRawEpochListener listener);

    /**
     * P2P flow is enabled only when the channel is new and at least one of the two device sets is
     * non-null.
     */
    public void createUserChannel(ChannelUUId uuid,
                                  DeliveryProperties props,
                                  IRawEpochListener listener,
                                  IntegerSet normal,
                                  IntegerSet throttled);

    public void enableChannel(ChannelUUId uuid,
                              DeliveryProperties props,
                              IRawEpochListener listener);

    public void enableFlow(ChannelUUId uuid, DeliveryProperties props);

    public void allowPull(ChannelUUId anchorless, boolean allow);

    public boolean wireAnchorlessPCA(ChannelUUId uuid);

    public IUserPeer getUserPeer();
}
