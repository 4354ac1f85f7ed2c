package com.seltaren.platform.transportLayer;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.foundation.colException.COLException;
import com.seltaren.platform.schedulingLayer.ITimerDriver;
import com.seltaren.foundation.scheduler.TimerTask;
import com.seltaren.foundation.timeUtils.ITimeProvider;
import com.seltaren.foundation.timeUtils.TimeProvider;

import java.io.DataOutput;

/**
 * This packet layer stack entry implements the keepalive protocol.
 * When started it starts a timer that goes off every "period" milliseconds,
 * and it logs the keep alive packet attempted and received time.
 * Those fields are used to determine if we've met the timeout,
 * and the connection is closed if so.
 *
 */
public class KeepAliveStack extends AbstractAtomicStack implements ITimerDriver
{
  public final static int PROTOCOL_ID = 0xFF;
  // empty keepalive packets sent every period milliseconds
  // we send them so we know the connection is alive
  public final static long period = 10000;
  // if we've received nothing from the server in this time, close the connection
  public final static long timeout = 30000;
  public final static int headerLen = 1;

  private long _lastReceived = 0;
  private long _lastSent = 0;
  private PacketList _pushList = new PacketList();
  /**
   * Data packets carry header 0, and keepalive packets carry PROTOCOL_ID.
   */
  private final Integer _nullHeader = new Integer(0);
  private ITimeProvider _timeProvider = TimeProvider.getProvider();
  /**
   * Built once with no payload and reused for every keepalive sent.
   */
  private Packet _keepAlivePacket = new Packet(null);
  private TimerTask _timer;

  public KeepAliveStack(IStack parent)
  {
    super(headerLen, parent);
    _appendHeader(_keepAlivePacket, new Integer(PROTOCOL_ID));
    _timer = new TimerTask(this, period, false);
  }

  public void handleInBound(int signalType)
  {
    switch(signalType)
    {
      case 1: // ready
        // Both times start at "now", so hasFailed() and hasExpired() are not true straight after
        // ready.
        _lastSent = _lastReceived = _timeProvider.getCurrentTime();
        _timer.start();
        break;
      case 4: // close
        Log.info("KeepAliveStack.handleInBound(): closing - " +
        _timeProvider.getCurrentTime() + " " + _lastSent + " " + _lastReceived);
        _timer.cancel();
        break;
    }
  }

/**
 * Strips the keepalive header and drops keepalive packets.
 */
  public void push(PacketList pkts)
  {
    // Any received packet counts as a sign of life, keepalives included.
    _lastReceived = _timeProvider.getCurrentTime();
    while (pkts.getPacketCount()>0)
    {
      Packet packet = pkts.shift();
      // extract the command id
      if (packet.payload.available() == 0)
      {
        _raiseError("KeepAliveStack.push(): no packet header");
        // Returning here drops the rest of the list and anything already queued for forwarding.
        return;
      }
      try
      {
        int id = packet.payload.readUnsignedByte();
        // Keepalive packets are dropped. Other packets go up with their header byte already
        // consumed.
        if (id != PROTOCOL_ID)
        {
        	_pushList.push(packet);
        }
      } catch (Exception ex) { _raiseError("KeepAliveStack: error reading header " + ex); return;}
    }
    if (_pushList.getPacketCount()>0) getTopStack().push(_pushList);
  }

/**
 * Adds the keepalive header to outgoing packets, or sends a keepalive packet
 * when nothing was sent for a period.
 */
  public void pull(PacketList pkts)
  {
    // check if the connection has died
    if (hasFailed())
    {
      Log.error("KeepAliveStack: Keepalive timed out");
      _parent.handleOutBound(5);
      return;
    }

    // get packets from the higher layer
    getTopStack().pull(pkts);

    // set the packet type appropriately
    if (pkts.getPacketCount() != 0)
    {
      for (int i=0; i<pkts.getPacketCount(); i++)
      {
        _appendHeader(pkts.get(i), _nullHeader);
      }
    }
    // if there is no more data and keepalive timer has expired
    else if (hasExpired())
    {
    // send a keepalive packet instead
      _keepAlivePacket.header.setPosition(_keepAlivePacket.header.getLength()-1);
      pkts.push(_keepAlivePacket);
    }
    else { return; }

    // Updated only when something was actually sent.
    _lastSent = _timeProvider.getCurrentTime();
  }

  protected void _serializeHeader(DataOutput header, Object arg)
  {
    try { header.writeByte(((Integer)arg).intValue()); }
    catch (Exception e) { throw new COLException(this, "IOExcpetion Serializing Header", e); }
  }


  public boolean hasExpired()
  {
    // Strictly greater: with _lastSent at 0, the packet counts as expired only from 10001 ms on.
    return (_timeProvider.getCurrentTime() > _lastSent + period);
  }

  public boolean hasFailed()
  {
    return (_timeProvider.getCurrentTime() > _lastReceived + timeout);
  }

  public void driveTimeout()
  {
    if (Log.isLevelActive(5))
    {
      Log.verbose("KeepAliveStack.timer: now = " + _timeProvider.getCurrentTime()+
        " last sent = " + _lastSent + ", last received " + _lastReceived);
    }
    try
    {
      synchronized (_sessionLock)
      {
        if (hasExpired())
        {
          // The timer only notifies. The keepalive packet itself is produced in pull().
          _raiseNotify();
        }
      }
    } catch (Exception e) { Log.error("KeepAlive timer task failed: " + e); }
  }
}
