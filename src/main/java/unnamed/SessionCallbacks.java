/*
 * Notifications to the session user. In this code, EpSession reports the time offset, a failed
 * join and a disconnect; FlowControlHandler reports a ready channel; GroupHandler reports a
 * group's epoch; HeartbeatHandler reports the average latency.
 */
package unnamed;

/** session status callbacks for channel flow,
 * epoch updates, latency notifications, and status */
public
interface SessionCallbacks
{
    public abstract
    void onTimeOffset(long offset);

    public abstract
    void onSessionInfo(ChannelParams params);

    public abstract
    void onChannelReady(ChannelId channel);

    public abstract
    void onChannelFlow(ChannelId channel, CarryPolicy properties);

    public abstract
    void onEpoch(int channel, IntSet epochs);

    public abstract
    void onRoundTrip(long roundTrip);

    public abstract
    void onJoinFailed(int code);

    public abstract
    void onFlowDenied(int arg1, int arg2);

    public abstract
    void onDisconnect(int code);

    public abstract
    void onStateChange(int state);
}
