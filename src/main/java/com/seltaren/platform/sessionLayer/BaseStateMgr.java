package com.seltaren.platform.sessionLayer;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.foundation.colException.COLException;
import com.seltaren.foundation.utils.DataBuffer;
import com.seltaren.foundation.utils.IntegerSet;
import com.seltaren.foundation.utils.TextUtil;
import com.seltaren.platform.routingLayer.DeliveryProperties;
import com.seltaren.platform.routingLayer.Epoch;
import com.seltaren.platform.routingLayer.EpochPacket;
import com.seltaren.platform.routingLayer.IRawEpochListener;
import com.seltaren.platform.routingLayer.IUserPeer;
import com.seltaren.platform.transportLayer.AutoSubscribeOptions;
import com.seltaren.platform.transportLayer.ChannelUUId;
import com.seltaren.platform.transportLayer.ConnectRequest;
import com.seltaren.platform.transportLayer.JoinOptions;

import java.io.DataInput;

/**
 * This class serves as a base class for all channel handlers.  It holds the
 * subscribed/advertized channels used by these channel handlers, and provides
 * methods for packet handling.
 *
 */
public abstract class BaseStateMgr implements IRawEpochListener
{
  public static final int eChTypeInvalid = 0;
  public static final int eChTypeMCast = 1;
  public static final int eChTypeFanin = 2;

  /**
   * Constructor.
   *
   * @param recvNumber default advertized channel
   * @param sendNumber default use-anchor/advertized channel
   * @param sendChType (eChTypeInvalid implies no send channel)
   */
  public BaseStateMgr(int recvNumber, int sendNumber, int sendChType)
  {
    _recvChuu.number = recvNumber;
    _sendChuu.number = sendNumber;
    _sendChType = sendChType;
  }

  /**
   * Same as other constructor with the addition that you don't have a send
   * channel.
   *
   * @param recvNumber default advertized channel
   */
  public BaseStateMgr( int recvNumber)
  {
    // With send number 0 and eChTypeInvalid, preWire and init skip the send channel entirely.
    this( recvNumber, 0, eChTypeInvalid);
  }

  public void setSession(IEPSession session)
  {
    _session = session;
  }

  public void setListener(ISessionListener listener)
  {
    _listener = listener;
  }

  /**
   * called by session to add things to connect request.
   */
  public void preWire(ConnectRequest cr)
  {
    if (cr.joinOptions == null) {
      cr.joinOptions = new JoinOptions();
    }
    // The receive channel always uses auto-subscribe option 2. A fanin send channel joins the same
    // option, and a multicast one uses 3.
    cr.joinOptions.getAutoSubscribeOption(AutoSubscribeOptions.eMCSPart).addChannel(_recvChuu);
    // A send channel is used only when it has a positive number and a valid type.
    if ((_sendChuu.number > 0) && (_sendChType != eChTypeInvalid))
    {
      switch (_sendChType)
      {
        case eChTypeMCast:
          cr.joinOptions.getAutoSubscribeOption(AutoSubscribeOptions.eWellKnown).addChannel(_sendChuu);
          break;
        case eChTypeFanin:
          cr.joinOptions.getAutoSubscribeOption(AutoSubscribeOptions.eMCSPart).addChannel(_sendChuu);
          break;
        default:
          throw new COLException(this, "Invalid channel type " + _sendChType);
      }
    }
  }

  /**
   * called by session after wired.
   */
  public void init(int protVer, int recvAnchor, int sendAnchor)
  {
    _protocolVersion = protVer;
    _recvChuu.anchor = recvAnchor;
    // Listen to the receive channel.
    try {
      // Protocol versions above 17 get send scheme 3 and older ones get 1; for example 18 gives 3
      // and 17 gives 1. ChannelElement uses the same threshold.
      _sendScheme = (_protocolVersion > 17) ? 3 : 1;
      DeliveryProperties prop = _mcastProp;
      _session.enableChannel(_recvChuu, prop, this);
    } catch (Exception e) {
      throw new COLException(this, "Error creating channel " + _recvChuu, e);
    }
    // If there is a send channel, to which items are sent, listen to it.
    if ((_sendChuu.number > 0) && (_sendChType != eChTypeInvalid))
    {
      final DeliveryProperties prop;
      switch (_sendChType)
      {
        case eChTypeMCast:
        {
          _sendChuu.anchor = sendAnchor;
          prop = _mcastProp;
          break;
        }
        case eChTypeFanin:
        {
          // A fanin send channel shares the receive anchor, and setServer keeps the two in step.
          _sendChuu.anchor = recvAnchor;
          prop = _faninProp;
          break;
        }
        default:
          throw new COLException(this, "Invalid channel type " + _sendChType);
      }
      try {
        _session.enableChannel(_sendChuu, prop, this);
      } catch (Exception e) {
        throw new COLException(this, "Error creating channel " + _sendChuu, e);
      }
    }
  }

  /**
   * Called by session after server addr has been picked
   */
  public void setServer(int anchor)
  {
    _recvChuu.anchor = anchor;
    if (_sendChType == eChTypeFanin)
    {
      _sendChuu.anchor = anchor;
    }
  }

  public void shutdown()
  {
    _listener = null;
    if ( _session != null ) {
      // disable current state mgr from listening to channels
      if ( _recvChuu.anchor > 0 ) {
        _session.getUserPeer().setListener( _recvChuu, null);
      }
      if ( _sendChuu.anchor > 0 ) {
        _session.getUserPeer().setListener( _sendChuu, null);
      }
      // With _session null, _handlePacket and _send do nothing from here on.
      _session = null;
    }
  }

  /**
   * Handles the packets that were added to the Epoch's working set since the
   * last Epoch.  Empty Epochs are ignored.
   */
  public void handleEpoch(Epoch ep)
  {
    IntegerSet work = ep.working;
    // An empty epoch leaves _lastWorkingSet unchanged.
    if (work == null || work.isEmpty()) {
      Log.warn("BaseStateMgr: ignore empty Epoch");
      return;
    }
    // Only packets new since the last epoch are handled; last {1,2} with working {1,2,3} handles
    // only 3. _lastWorkingSet is replaced before handling, so a failed packet is not retried on
    // the next epoch.
    IntegerSet diff = work.difference(_lastWorkingSet);
    if (Log.isLevelActive(10)) {
      Log.debug("DS " + _recvChuu + " Epoch packet list: " + ep.working + ", was " + _lastWorkingSet);
    }
    _lastWorkingSet = work;
    try {
      IntegerSet.Iterator iter = diff.getIterator();
      while (iter.hasNext()) {
        _handlePacket(iter.next());
      }
    } catch (Exception e) {
      throw new COLException(this, "handleEpoch()", e);
    }
  }

  /**
   * Reads a data buffer & turns it into a series of _protocolVersion capable
   * elements.
   *
   * @param data
   */
  protected void _handlePacketData(DataBuffer data) throws Exception
  {
    // The header holds version, element id and count as unsigned 16-bit values, the layout
    // _createSendBuffer writes. The version must equal the one set in init.
    int protocolVersion = data.readUnsignedShort();
    if (protocolVersion != _protocolVersion) {
      Log.error("unexpected CPV: " + protocolVersion);
      throw new COLException(this, "unexpected CPV");
    }
    int elementId       = data.readUnsignedShort();
    int elementCount    = data.readUnsignedShort();
    for (int i=0; i < elementCount; i++) {
      // This marks where the element starts, so an error dump shows the bytes from the failing
      // element onward.
      int pos = data.getPosition();
      try {
        // Every element in a packet shares one element id. _handleElement must read exactly one
        // element's bytes, or the ones after it are misread.
        _handleElement( elementId, data);
      } catch (Exception e) {
        String head = "Error handling element[" + i + "] from " + _recvChuu;
        Log.error(head + ": " + TextUtil.toHex(data, pos, data.getLength()-pos, " "));
        throw new COLException(this, head, e);
      }
    }
  }

  protected abstract void _handleElement( int eltId, DataInput input);

  protected void _handlePacket( int pktId)
  {
    if ( _session != null ) {
      // Packets are looked up in the stream whose originator is the receive anchor.
      EpochPacket packet = _session.getUserPeer().getPacket(_recvChuu, _recvChuu.anchor, pktId);
      if (packet == null) {
        throw new COLException(this, "Missing Epoch packet " + pktId);
      }
      if (Log.isLevelActive(10)) {
        Log.debug("DS " + _recvChuu + " Packet " + packet.getID());
      }
      DataBuffer db = packet.payload;
      if (db == null || db.available() == 0) {
        return;
      }
      try {
        _handlePacketData(db);
      } catch (Exception e) {
        throw new COLException(this, "error handling packet", e);
      }
    }
  }

  /**
   * Generates a generic packet data header
   *
   * @param elementId
   * @param elementCount
   * @return buffer holding the protocol version, element id and element count
   */
  protected DataBuffer _createSendBuffer(int elementId, int elementCount)
  {
    // init must run first, because _protocolVersion stays 0 until then.
    if (_protocolVersion == 0) {
      throw new COLException(this, "Invalid protocol version.");
    }
    DataBuffer result = new DataBuffer();
      try {
        result.writeShort(_protocolVersion);
        result.writeShort(elementId);
        result.writeShort(elementCount);
      } catch (Exception e) {
        throw new COLException(this, "_createSendBuffer(): Exception ", e);
      }
    return result;
  }
  
  
  
  /**
   * Sends a new epoch on the send channel, with a packet holding the data if
   * any.
   *
   * @param data
   */
  protected void _send( DataBuffer data) {
    if ( _session != null ) {
      IUserPeer crrUser = _session.getUserPeer();
      int me = _session.getParticipantId();
      int epochId = crrUser.nextEpochId(_sendChuu);
      Epoch epoch = new Epoch(epochId, me);
      EpochPacket pkt = null;
      // With null data the epoch has no working set, and BaseStateMgr receivers log it as empty
      // and ignore it.
      if ( data != null ) {
        int pktId = crrUser.nextPacketId(_sendChuu);
        pkt = new EpochPacket(pktId, me);
        pkt.payload = data;
        epoch.working = new IntegerSet( new int[]{pktId});
      }
      // The epoch goes first because sendPacket rejects a packet that is not alive in the last
      // pushed epoch.
      crrUser.sendEpoch(epoch, _sendChuu);
      if ( pkt != null ) {
        crrUser.sendPacket(pkt, _sendChuu);
      }
    }
  }
  
  
  

  protected static final DeliveryProperties _mcastProp = new DeliveryProperties(DeliveryProperties.eMulticast);
  protected static final DeliveryProperties _faninProp = new DeliveryProperties(1);

  protected IEPSession _session = null;
  protected ChannelUUId _recvChuu = new ChannelUUId();
  protected ChannelUUId _sendChuu = new ChannelUUId();
  protected int _protocolVersion = 0;
  protected int _sendScheme = 0;
  protected int _sendChType;
  protected ISessionListener _listener = null;
  private IntegerSet _lastWorkingSet = new IntegerSet();
}
