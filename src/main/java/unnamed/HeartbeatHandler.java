/*
 * Sends periodic heartbeats and turns received strobes into an average latency. start arms a timer
 * created with a 5000 ms argument, and each onTimer calls send(null), logging any error instead of
 * throwing. onEpoch accepts exactly one packet per epoch, fetches it from the channel sink on the
 * local channel, reads a long time, and stores that time minus now for the epoch. The average over
 * all stored values goes to onRoundTrip. close stops the timer before the base close.
 */
package unnamed;

import java.io.DataInput;
import java.util.Date;
import java.util.Enumeration;

/** Sends periodic heartbeats and reports the average latency of received strobes. */
public 
class HeartbeatHandler extends BaseStateMgr implements PacketListener
{
    private TimerTask2 heartbeatTimer;

    /**
     * Keyed by epoch number; a repeated epoch overwrites its entry, and nothing here removes
     * entries.
     */
    private IntKeyMap latencies = new IntKeyMap();

    public 
    HeartbeatHandler(SessionHost session, ScheduleContainer timerService) 
    {
        super(996, 995, 2);

        this.attach(session);

        heartbeatTimer = new TimerTask2(this, 5000L, timerService);
    }

    @Override
    public 
    void close() 
    {
        heartbeatTimer.stop();
        super.close();
    }

    @Override
    public 
    void start(int version, int participantId, int peerId) 
    {
        super.start(version, participantId, peerId);
        heartbeatTimer.start();
    }

    @Override
    public 
    void onEpoch(Epoch2 epoch) 
    {
        // Empty and multi-packet epochs are logged and skipped; a missing packet or payload throws
        // CryptoException.
        IntSet packets = epoch.workingSet;
        if ((packets == null) || packets.isEmpty()) {
            Log2.warn("HeartbeatMgr: ignore empty Epoch");
            return;
        }
        else if (packets.size() > 1) {
            Log2.warn(
                "HeatbeatMgr: ignore Epoch with " + 
                packets.size() + " packets");

            return;
        }

        int epochNo = epoch.getEpochId();
        DataPacket packet =
            session.getChannelSink().getPacket(
                localChannel, 
                epochNo, 
                packets.first());

        if ((packet == null) || (packet.payload == null)) {
            throw new CryptoException(this, "missing packet");
        }

        try {
            readStrobe(packet.payload, epochNo);
        }
        catch (Exception cause) {
            throw new CryptoException(this, "invalid packet", cause);
        }

    }

    private 
    void readStrobe(DataInput input, int epochNo) 
    throws Exception
    {
        long packetTime = input.readLong();
        Log2.debug("Strobe: " + epochNo + " : " + new Date(packetTime));

        Long latency = 
            new Long(packetTime - SystemClock.getInstance().now());

        latencies.store(epochNo, latency);

        if (callbacks != null) 
        {
            // Example: stored values 30 and 50 give 40; long division truncates. The count is at
            // least 1 because the store comes first.
            long average = 0;
            Enumeration values = latencies.elementValues();

            while (values.hasMoreElements()) 
            {
                average += ((Long)values.nextElement());
            }

            average = (average / latencies.count());

            callbacks.onRoundTrip(average);
        }
    }

    @Override
    public 
    void onTimer() 
    {
        try {
            send(null);
        }
        catch (Exception exception) {
            Log2.error("HeartbeatMgr: error sending epoch: " + exception);
        }
    }
}
