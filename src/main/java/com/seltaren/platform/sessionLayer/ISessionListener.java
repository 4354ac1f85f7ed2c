package com.seltaren.platform.sessionLayer;

import com.seltaren.foundation.utils.IntegerSet;
import com.seltaren.platform.routingLayer.DeliveryProperties;
import com.seltaren.platform.transportLayer.ChannelUUId;

/**
 * Callback interface for session state change.
 */
public interface ISessionListener {

    /**
     * Callback that is triggered for every available advertised channel received
     * in an MCSMessage. Note that these are available "out of band";
     * subscription to those channels requires a separate request to one of the
     * servers in the hosted list.
     *
     * @param chuu ChannelToken of the advertised channel.
     * @param props Delivery properties of the advertised channel.
     */
    public void handleAdvertisedChannel(ChannelUUId chuu, DeliveryProperties props);


    /**
     * Callback that indicates a channel's traffic has engaged. This callback
     * is triggered during reconnect cycle as user resubscribes to channel
     * based on traffic going to the wire.
     *
     * @param chuu ChannelToken of the advertised channel.
     */
    public void handleChannelActivation(ChannelUUId chuu);


    /**
     * Callback that indicates a change in the anchor for the channel.
     *
     * @param chu1 Old anchor.
     * @param chu2 New anchor.
     */
    public void handleAnchorChange(int chu1, int chu2);


    /**
     * Callback that indicates group state.
     * NOTE: invoked again when the group's member is updated.
     *
     * @param gid ID of the group.
     * @param members list of group members.
     */
    public void handleGroupState(int gid,
                                 IntegerSet members);

    /**
     * Callback that indicates a participant state change.  The current
     * participant state may not be the latest. Any changes between the
     * previous participant state change event and the current one are never
     * reported.
     *
     * @param el Participant element containing the current information about the
     *           participant.
     */
    public void handleParticipantState(ParticipantElement el);


    /**
     * Callback that indicates a session state change.
     *
     * @param state state.
     */
    public void handleSessionState(int state);


    /**
     * Callback that indicates a successful join event.
     *
     * @param serverTime Server time reported in the connect response.
     */
    public void handleJoinSuccess(long serverTime);


    /**
     * Callback that indicates a disconnect event.
     *
     * @param reason Reason for the disconnect.
     */
    public void handleDisconnect(int reason);
    /**
     * Callback that indicates a failed join.
     *
     * @param resultCode Result code of the failed connect response.
     */
    public void handleJoinFailure(int resultCode);

    /**
     * Callback that indicates the latest time skew between the client and the
     * server in milliseconds (server - client), i.e. positive means that the client
     * is running behind while negative means it's running ahead.
     *
     * @param skew Time skew between the client and the server in milliseconds.
     */
    public void handleTimeSkew(long skew);
}
