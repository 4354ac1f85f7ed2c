package unnamed;

/**
 * interface for managing a session.
 */
public
interface SessionHost
{
    /** set the local participantId */
    void setParticipantId(int participantId);

    /** provide optional callback
        interface for users notifications */
    void setCallbacks(SessionCallbacks callback);

    /** update the local server list from a server update */
    void updateServers(ServerElement element);

    /** attach to an existing peer channel */
    boolean tryAttachChannel(ChannelId channel);

    /** enable flow on a channel */
    void enableFlow(ChannelId channel, CarryPolicy properties);

    /** subscribe to incoming messages on channel */
    void subscribe(ChannelId channel, CarryPolicy properties,
                   EpochListener listener);

    /** subscribe to incoming messages with flow-control */
    void subscribeWithEpochs(ChannelId channel, 
                             CarryPolicy prop,
                             EpochListener listener,
                             IntSet firstEpochs, IntSet secondEpochs);


    /** connect to a session */
    void connect(ConnectRequest request);

    /** close everything*/
    void close();

    /** join a channel */
    void joinChannel(ChannelId channel, 
                            CarryPolicy prop,
                            EpochListener listener);
    /** get the id assigned by the session join, or 0 */
    int getSessionId();

    /** get data for the local participant */
    UserPeerApi getChannelSink();
}
