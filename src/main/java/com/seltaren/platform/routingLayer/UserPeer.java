/*
 * Routes epochs and packets between this peer's sessions and the per-channel carry states. On
 * send, sendEpoch records the last pushed epoch per channel and stream, and sendPacket accepts
 * only packets in that epoch's alive set. On receive, handleEpochMessage pulls messages and stores
 * each wanted packet; once the wanted set empties, the listener gets the pending epoch. Stream
 * state is keyed by channel and stream id and created on first use; the packet id counter is
 * shared by all channels, while epoch ids are counted per channel.
 */
package com.seltaren.platform.routingLayer;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.foundation.colException.COLException;
import com.seltaren.foundation.utils.IntKeyedHashtable;
import com.seltaren.foundation.utils.IntegerSet;
import com.seltaren.foundation.utils.IntegerValue;
import com.seltaren.platform.transportLayer.ChannelUUId;
import com.seltaren.platform.transportLayer.ChuuMap;

import java.util.Enumeration;
import java.util.Vector;

public class UserPeer implements IUserPeer, IEpochMessageListener {

  public UserPeer(IMCastPeer peer, IMCastEngine engine, IEngineFactory factory) {
    _peer = peer;
    _engine = engine;
    _factory = factory;
  }

  /**
   * A null listener removes the channel's entry, so _notifyIfNeeded later finds none and skips
   * notification for that channel.
   */
  public void setListener(ChannelUUId chuu, IRawEpochListener listener) {
    if (listener == null) {
      _listeners.remove(chuu);
    } else {
      _listeners.put(chuu, listener);
    }
  }

  public void createChannel(ChannelUUId chuu, DeliveryProperties dp) {
    try {
      // The factory runs only when the engine has no channel for this id; repeated calls just
      // register this object on the carry state again.
      if (_engine.getChannel(chuu) == null) {
        IMCastChannel channel = _factory.createChannel(chuu, dp);
        _engine.addChannel(channel);
      }
      //NB: duplicate call will over write current listener
      ICarryState cs = _peer.getCarryState(chuu);
      cs.setListener(this);
    } catch (Exception e) {
      throw new COLException(this, "createChannel()", e);
    }
  }

  public void sendEpoch(Epoch epoch, ChannelUUId chuu) {
    ICarryState cs = _findCarryToPush(chuu, epoch.getStreamId());
    Stream s = _getStream(chuu, epoch.getStreamId());
    final int epid = epoch.getID();
    // Rejects positive ids at or below the last pushed one: after epoch 5, pushing 5 or 3 throws
    // and 6 passes; ids of 0 or less skip the check.
    if (s.pushed != null && epid > 0 && epid <= s.pushed.getID()) {
      throw new IllegalArgumentException("UserPerr: send duplicate Epoch " + epid);
    }
    // Recorded before the push, so an epoch whose push fails still counts as the last pushed one.
    s.pushed = epoch;
    try {
      cs.pushMessage(epoch);
    } catch (Exception e) {
      throw new COLException(this, "sendEpoch()", e);
    }
  }

  public void sendPacket(EpochPacket packet, ChannelUUId chuu) {
    final int pid = packet.getID();
    ICarryState cs = _findCarryToPush(chuu, packet.getStreamId());
    if (cs == null) {
      throw new IllegalArgumentException("Unknown ChannelUUId");
    }
    if (!cs.canPush(packet.getStreamId())) {
      throw new IllegalArgumentException("Can't push() on this streamId");
    }
    final Stream s = _getStream(chuu, packet.getStreamId());
    if (s.pushed == null) {
      throw new IllegalArgumentException("No epoch was pushed yet.");
    }
    // The matching epoch must be sent first, as BaseStateMgr._send does, because the alive set
    // comes from the last pushed epoch.
    if (!s.pushed.isAlive(pid)) {
      throw new IllegalArgumentException("Packet is not part of current alive set");
    }
    try {
      cs.pushMessage(packet);
    } catch (Exception e) {
      throw new COLException(this, "sendEpoch()", e);
    }
    // Raises the shared counter to the highest id sent: with _pktId 4, sending packet 9 makes
    // nextPacketId return 10.
    if (_pktId < pid) {
      _pktId = pid;
    }
  }

  public EpochPacket getPacket(ChannelUUId chuu, int originator, int packetId) {
    Stream s = _getStream(chuu, originator);
    // Null when the packet never arrived or was trimmed because it left the alive set.
    return (EpochPacket)s.completePackets.get(packetId);
  }

  public Vector getPackets(ChannelUUId chuu, int originator, IntegerSet packetSet) {
    Stream s = _getStream(chuu, originator);
    Vector result = new Vector();
    IntegerSet.Iterator iter = packetSet.getIterator();
    while (iter.hasNext()) {
      EpochPacket pkt = (EpochPacket)s.completePackets.get(iter.next());
      // Ids with no stored packet are skipped, so the result can be shorter than the set.
      if (pkt != null) {
        result.addElement(pkt);
      }
    }
    return result;
  }

  public int nextPacketId(ChannelUUId chuu) {
    _pktId++;
    // Past Integer.MAX_VALUE the increment wraps negative and this throws; the counter stays
    // negative, so later calls throw too.
    if (_pktId < 0)
      throw new COLException(this, "nextPacketId() caused packet id to overflow.");
    return _pktId;
  }

  public int nextEpochId(ChannelUUId chuu) {
    return _nextEpochId((IntegerValue)_epochIdList.getItem(chuu), chuu);
  }

  private int _nextEpochId(IntegerValue value, ChannelUUId chuu) {
    // The first id for a channel is 1; later calls increment the stored IntegerValue in place.
    if (value == null) {
      value = new IntegerValue(1);
      _epochIdList.put(chuu, value);
    } else {
      value.value += 1;
      if (value.value < 0)
        throw new COLException(this, "Next epoch id caused epoch id to overflow.");
    }
    return value.value;
  }

  public void handleEpochMessage(ChannelUUId chuu) {
    ICarryState cs = _peer.getCarryState(chuu);
    Vector v = cs.pull();
    if (v == null || v.size() == 0) {
      return;
    }
    for (int i = 0; i < v.size(); i++) {
      EpochMessage msg = (EpochMessage)v.elementAt(i);
      if (msg != null) {
        Stream s = _getStream(chuu, msg.getStreamId());
        switch (msg.getType()) {
          // epoch
          case EpochMessage.eEpoch : {
            Epoch epoch = (Epoch)msg;
            // The new epoch replaces the pending one; wanted packets are its working set minus
            // those already received, e.g. working {1,2,3} with {1} received leaves {2,3}.
            s.pending = epoch;
            if (epoch.working == null || epoch.working.size() == 0) {
              // An empty working set wants nothing, so _notifyIfNeeded below notifies at once.
              s.packetsWanted.clear();
            } else {
              s.packetsWanted = epoch.working.difference(s.packetsReceived);
            }
            break;
          }
          // epoch packet
          case EpochMessage.ePacket : {
            EpochPacket packet = (EpochPacket)msg;
            final int pid = packet.getID();
            // Only still-wanted packets are kept; duplicates and unrequested ids take the
            // continue, which also skips notification.
            if (s.packetsWanted.remove(pid)) {
              s.completePackets.put(pid, packet);
              s.packetsReceived.add(pid);
            } else {
              continue;
            }
            break;
          }
        }
        // Runs after each epoch or kept packet, so the listener may be called more than once per
        // pulled batch.
        _notifyIfNeeded(chuu, s);
      }
    }
  }

  /**
   * deallocates the memory in the completePackets hashtable.
   *
   * @param s
   */
  private void _trimCompletedPackets(Stream s) {
    // Keeps only packets in the pending epoch's alive set; a null alive set drops all stored
    // packets.
    IntegerSet aliveSet = s.pending.getAlive();
    if ( aliveSet == null ) {
      // clear everything.
      s.completePackets.clear();
    } else {
      Enumeration en = s.completePackets.keys();
      while ( en.hasMoreElements() ) {
        IntegerValue iv = (IntegerValue) en.nextElement();
        if ( !aliveSet.contains( iv.value ) ) {
          s.completePackets.remove( iv );
        }
      }
    }
  }

  private void _notifyIfNeeded(ChannelUUId chuu, Stream s) {
    if (s.packetsWanted.isEmpty()) {
      _trimCompletedPackets( s );
      IRawEpochListener listener = (IRawEpochListener)_listeners.getItem(chuu);
      if (listener != null) {
        try {
          listener.handleEpoch(s.pending);
        } catch (Exception e) {
          // The exception is logged rather than rethrown, so the remaining pulled messages are
          // still processed.
          Log.error("UserPeer._handleEpochMessage(): Unable to process update: " + e);
        }
      }
    }
  }

  private ICarryState _findCarryToPush(ChannelUUId chuu, int sid) {
    ICarryState cs = _peer.getCarryState(chuu);
    if (cs == null) {
      throw new IllegalArgumentException("Unknown channel " + chuu);
    }
    if (!cs.canPush(sid)) {
      throw new IllegalArgumentException("Push stream " + sid + " to channel " + chuu);
    }
    return cs;
  }

  private Stream _getStream(ChannelUUId chuu, int sid) {
    IntKeyedHashtable table = (IntKeyedHashtable)_streams.getItem(chuu);
    if (table == null) {
      table = new IntKeyedHashtable();
      _streams.put(chuu, table);
    }
    Stream s = (Stream)table.get(sid);
    if (s == null) {
      s = new Stream();
      table.put(sid, s);
    }
    return s;
  }

  /**
   * Highest packet id issued or sent, across all channels.
   */
  private int _pktId = 0;
  private ChuuMap _epochIdList = new ChuuMap();
  private ChuuMap _streams = new ChuuMap();
  private ChuuMap _listeners = new ChuuMap();
  private IMCastPeer _peer;
  private IMCastEngine _engine;
  private IEngineFactory _factory;

}
