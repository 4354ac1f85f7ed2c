/*
 * Adapter between a transport stack and a channel's carry state. Inbound packets are parsed into
 * epoch messages and pushed to the carry in batches, while other types go to an optional filter.
 * Outbound, the carry's listener callback sets a pending flag and notifies the stack, which then
 * calls pull to serialize the carry's queued messages into packets. Errors in either direction are
 * reported through _raiseError rather than thrown.
 */
package com.seltaren.platform.routingLayer;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.foundation.utils.DataBuffer;
import com.seltaren.platform.transportLayer.AbstractAtomicStack;
import com.seltaren.platform.transportLayer.ChannelUUId;
import com.seltaren.platform.transportLayer.IPeerChannelAdaptor;
import com.seltaren.platform.transportLayer.IStack;
import com.seltaren.platform.transportLayer.Packet;
import com.seltaren.platform.transportLayer.PacketList;

import java.util.Vector;

public class PeerChannelAdaptor extends AbstractAtomicStack implements IPeerChannelAdaptor, IEpochMessageListener {
  private ICarryState _carry = null;
  private IChannelAdaptorFilter _filter = null;
  /**
   * Set by handleEpochMessage and cleared by pull.
   */
  private boolean _pullPending = false;
  private ChannelUUId _chuu;
  private final String _logPrefix;

  public PeerChannelAdaptor(ChannelUUId aChuuid, IStack aParent,
                            ICarryState aCarry) {
    super(0, aParent);
    _chuu = aChuuid;
    _logPrefix = "PCA[" + _chuu + "]";
    setCarry(aCarry);
  }

  public void setFilter(IChannelAdaptorFilter aFilter) {
    _filter = aFilter;
  }

  public void setCarry(ICarryState aCarry) {
    Log.debug(_logPrefix + ": set carry " + aCarry);
    _carry = aCarry;
    // Registers this adapter so the carry calls handleEpochMessage; cleanup unregisters it.
    _carry.setListener(this);
  }

  public ChannelUUId getChannelID() {
    return _chuu;
  }

  public void cleanup() {
    if (_carry != null) {
      _carry.setListener(null);
    }
    _carry = null;
    // After cleanup both push and pull report an inactive error instead of touching the carry.
    _parent = null;
  }

  public void push(PacketList aList) {
    try {
      if (_carry == null) throw new Exception("inactive");

      Packet pack;
      Vector messages = new Vector();
      // Drains the list: each packet is removed as it is parsed.
      while ((pack = aList.shift()) != null) {
        EpochMessage em = EpochMessage.createMessage(pack.payload);
        switch (em.getType()) {
          case EpochMessage.eEpoch:
          case EpochMessage.eDelta:
          case EpochMessage.ePacket:
            messages.addElement(em);
            break;
          default:
            if (_filter != null && _filter.isSupportedMessage(em)) {
              // The current batch is pushed first so epoch messages reach the carry in arrival
              // order relative to the filtered message.
              if (messages.size() > 0) {
                _carry.push(messages);
                messages.removeAllElements();
              }
              _filter.processMessage(em);
            }
            else {
              // Throwing stops processing: packets left in the list stay unread, and the current
              // batch is never pushed.
              throw new Exception(_logPrefix + " unknown message type " +
                      em.getType());
            }
        }
      }
      if (messages.size() > 0) {
        _carry.push(messages);
      }
    }
    catch (Exception ex) {
      _raiseError(_logPrefix + ".push(): " + ex);
    }
  }

  public void pull(PacketList aPullTarget) {
    // Without a pending notification nothing is pulled, even if the carry has messages.
    if (_pullPending) {
      try {
        if (_carry == null) throw new Exception(_logPrefix + " inactive");

        // Cleared before pulling so a notification raised during the pull arms the next one.
        _pullPending = false;

        Vector messages = _carry.pull();
        if (messages != null) {
          for (int i = 0; i < messages.size(); i++) {
            EpochMessage msg = (EpochMessage) messages.elementAt(i);
            DataBuffer buffer = new DataBuffer();
            msg.serialize(buffer);
            // Rewound so the packet's reader starts at the type byte just written.
            buffer.rewind();
            Packet p = new Packet(buffer);
            aPullTarget.push(p);
          }
        }
      }
      catch (Exception ex) {
        _raiseError(_logPrefix + ".pull(): " + ex);
      }
    }
  }

  public String toString() {
    return _logPrefix;
  }

  public void handleEpochMessage(ChannelUUId aChuuid) {
    // Repeated notifications before the next pull collapse into a single _raiseNotify call.
    if (!_pullPending) {
      _pullPending = true;
      _raiseNotify();
    }
  }
}
