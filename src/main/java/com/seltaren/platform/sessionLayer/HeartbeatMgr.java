/*
 * Keeps the session's heartbeat. Once init() has run, a timer sends an empty message every five
 * seconds under the session lock. Each epoch received from another endpoint that carries exactly
 * one packet is read as a timestamp strobe. The skew between that remote time and the local clock
 * is stored per stream ID, and the mean over all streams is reported to the listener. shutdown()
 * stops the timer before the base class releases its resources.
 */
package com.seltaren.platform.sessionLayer;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.foundation.colException.COLException;
import com.seltaren.platform.schedulingLayer.ITimerDriver;
import com.seltaren.foundation.scheduler.TimerTask;
import com.seltaren.foundation.timeUtils.TimeProvider;
import com.seltaren.foundation.utils.IntKeyedHashtable;
import com.seltaren.foundation.utils.IntegerSet;
import com.seltaren.platform.routingLayer.Epoch;
import com.seltaren.platform.routingLayer.EpochPacket;

import java.io.DataInput;
import java.util.Date;
import java.util.Enumeration;

public class HeartbeatMgr extends BaseStateMgr implements ITimerDriver{
    public static final int HEARTBEAT_PERIOD = 5000;
    /**
     * Maps each epoch stream ID to its latest skew as a Long. Entries are never removed here, so a
     * stream that stops sending still counts toward the average.
     */
    private IntKeyedHashtable _servers = new IntKeyedHashtable(); // Connected servers.
    private TimerTask _timer;
    private Object _sessionLock;
    public HeartbeatMgr(IEPSession session, Object sessionLock) {
        super(996, 995, eChTypeFanin);
        setSession(session);
        // Initialize timer to send heart beats
        _timer = new TimerTask(this, HEARTBEAT_PERIOD, false);
        _sessionLock = sessionLock;
    }

    /**
     * Shutdown the heart beat manager (clear all resources).
     */
    public void shutdown() {
        _timer.stop();
        super.shutdown();
    }


    public void init(int protocolVersion, int serverId, int partId) {
        super.init(protocolVersion, serverId, partId);
        // Heartbeats start only after the base init has received the protocol version, server ID
        // and participant ID.
        _timer.start();
    }

    public void handleEpoch(Epoch epoch) {
        // Listen to just 1 heartbeat message sent by another endpoint.
        //
        IntegerSet payloadsToFetch = epoch.working;
        // Epochs with no packets or with more than one packet are logged and dropped, so at most
        // one strobe is read per epoch.
        if (payloadsToFetch == null || payloadsToFetch.isEmpty()) {
            Log.warn("HeartbeatMgr: ignore empty Epoch");
            return;         // nothing to do
        }

        if (payloadsToFetch.size() > 1) {
            Log.warn("HeatbeatMgr: ignore Epoch with "+payloadsToFetch.size()
                     +" packets");
            return;
        }

        // Consume just one packet
        //
        int deviceID = epoch.getStreamId();
        int payload = payloadsToFetch.any();
        // The packet is fetched from the user peer on the receive channel; a missing packet or
        // payload is raised as an error rather than skipped.
        EpochPacket ep = _session.getUserPeer().getPacket(_recvChuu,
                                                          deviceID, payload);
        if ((ep == null) || (ep.payload == null)) {
            throw new COLException(this, "missing packet");
        }
        try {
            _consumeStrobe(ep.payload, deviceID);
        } catch (Exception ex) {
            throw new COLException(this, "invalid packet", ex);
        }
    }

    /**
     * Actual message processing.
     *
     * @param protocolVersion
     * @param is Message stream.
     */
    protected void _handleElement(int protocolVersion,
                                  DataInput is) {
        // Not used in this class.
    }

    private void _consumeStrobe(DataInput is, int deviceID) throws Exception {
        long current = is.readLong();
        Log.verbose("Strobe: "+deviceID+" : "+new Date(current));
        // Calculate this server's time skew.
        //
        Long skew = new Long(current - TimeProvider.getProvider().getCurrentTime());
        // The skew is remote minus local time, so a strobe of 10500 against a local 10000 stores
        // +500 and replaces that stream's previous value.
        _servers.put(deviceID, skew);

        // If we have a listener, notify him of the average skew.
        //
        if (_listener != null) {
            long totalSkew = 0;
            Enumeration skews = _servers.elements();
            while (skews.hasMoreElements()) {
                totalSkew += ((Long)skews.nextElement()).longValue();
            }
            // This is an integer mean of all stored skews; for example 300 and -100 give 200 / 2 =
            // 100. The map holds at least the entry just put, so the divisor is never zero.
            _listener.handleTimeSkew(totalSkew / _servers.size());
        }
    }

    public void driveTimeout() {
        try {
            synchronized(_sessionLock){
                // Sends a heartbeat with no payload. Failures are only logged, so they never
                // propagate out of the timer callback.
                _send(null);
            }
        } catch (Exception ex) {
            Log.error("HeartbeatMgr: error sending epoch: "+ex);
        }
    }
}
