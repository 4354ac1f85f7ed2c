/*
 * Keeps a table of peer-to-peer flow-control elements keyed by channel id and sends the whole
 * table to the server over a pair of control channels. connect() binds the receive and send
 * control channels, marks every other element as requesting and flushes. enableFlow() adds
 * elements, _handleElement() clears a request when the server answers, and handleEpoch() flushes
 * again and sets _ready once both control channel elements have no pending request. Until then new
 * flows are only stored. After that each new flow is sent at once.
 */
package com.seltaren.platform.sessionLayer;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.foundation.colException.COLException;
import com.seltaren.foundation.utils.DataBuffer;
import com.seltaren.foundation.utils.IntegerSet;
import com.seltaren.platform.routingLayer.DeliveryProperties;
import com.seltaren.platform.routingLayer.Epoch;
import com.seltaren.platform.transportLayer.ChannelUUId;
import com.seltaren.platform.transportLayer.ChuuMap;

import java.io.DataInput;
import java.util.Enumeration;

public class P2PChannelController extends BaseStateMgr {

	/**
	 * Flow orientation constants
	 */
	final static public int eLeftFlow = 1;
	final static public int eRightFlow = 2;

	/**
	 * Every element, including the two control channel ones, keyed by channel id; each flush sends
	 * all of them.
	 */
	private ChuuMap _channels = new ChuuMap();
	/**
	 * Becomes true in handleEpoch(); while false, enableFlow() stores elements without sending.
	 */
	private boolean _ready;
	private boolean _enabled;

	public P2PChannelController(IEPSession session, int loopback) {
		super(0, loopback, eChTypeMCast);
		_ready   = false;
		_enabled = true;

		setSession(session);
	}

	/**
	 * When switched on, the table is resent only if some element still has a pending request.
	 */
	public void enable(boolean on) {
		_enabled = on;
		if (on) {
			boolean request = false;
			Enumeration e = _channels.elements();
			while (e.hasMoreElements()) {
				P2PChannelElement el = (P2PChannelElement)e.nextElement();
				if (el.isRequest())
					request = true;
			}
			Log.debug("Enable P2PCC, sync: " + request);

			if (request)
				_flush();
		}
	}

	/**
	 * Submit channel for being served
	 */
	public void enableFlow(ChannelUUId chuu, DeliveryProperties prop,
			boolean advertised, IntegerSet allow, IntegerSet deny) {

		if (_channels.exists(chuu)) {
			Log.debug("Flow control already submitted for channel " + chuu);
			return;
		}

		// Flows on the two control channels are sent without a request.
		boolean needRequest = !_sendChuu.equals(chuu) && !_recvChuu.equals(chuu);

		// Calculate left/right local
		int dir = propertiesToDirection(prop, chuu.anchor == _session.getParticipantId());
		boolean left = (dir & eLeftFlow) > 0;
		boolean right = (dir & eRightFlow) > 0;
		// A local value is 2 when the direction includes that side, otherwise 1; a shared channel
		// gives left=2, right=2.
		int localLeft  = left ? 2 : 1;
		int localRight = right ? 2 : 1;

		if (Log.isLevelActive(5)) {
			Log.verbose("allowFlow: channel=" + chuu +
						", prop=" + prop.getType() +
						", left=" + localLeft +
						", right=" + localRight +
						", req=" + (needRequest ? 'Y' : 'N'));
		}

		P2PChannelElement el = new P2PChannelElement(chuu,
				prop, advertised, allow, deny);
		el.leftFlow.local = localLeft;
		el.rightFlow.local = localRight;
		// Must follow the local assignments, because makeRequest copies the local values into the
		// request or remote fields.
		el.makeRequest(needRequest);

		_channels.put(chuu, el);

		if (_ready)
			_flush();
	}

	/**
	 * Shared gives both bits (3). Otherwise it is left when fan-in matches serverOrEP, e.g. fan-in
	 * and anchored here gives eLeftFlow (1), and right otherwise.
	 */
	static public int propertiesToDirection(DeliveryProperties prop,
			boolean serverOrEP)
	{
		return prop.isShared() ? eLeftFlow | eRightFlow
			: prop.isFanin() == serverOrEP ? eLeftFlow : eRightFlow;
	}

	private void _flush()
	{
		if (!_enabled)	
			return;

		Log.debug("Sending " + _channels.getSize() + " P2PCC elements");
		DataBuffer ms = _createSendBuffer(3, _channels.getSize());

		Enumeration e = _channels.elements();
		while (e.hasMoreElements()) {
			P2PChannelElement el = (P2PChannelElement)e.nextElement();
			if (Log.isLevelActive(5))
				Log.verbose(el.toString());

			try { el.serialize(_protocolVersion, ms); }
			catch (Exception ex) {
				throw new COLException(this, "_flush", ex);
			}
		}
		// Rewinds so the buffer is sent from its start.
		ms.rewind();

		_send(ms);
	}


	public void connect(int protocolVersion,
			ChannelUUId recvIntfChuu, int connectTo) {

		Log.info("Initializing P2PCC: " + _recvChuu + " -> " + recvIntfChuu );

		// Removal must come before the control ids are changed in place below, or the old entries
		// could no longer be found by key.
		_channels.remove(_recvChuu);
		_channels.remove(_sendChuu);

		_protocolVersion = protocolVersion;
		_recvChuu.anchor = recvIntfChuu.anchor;
		_recvChuu.number = recvIntfChuu.number;
		_sendChuu.anchor = connectTo;

		_session.subscribeSystemChannel(_recvChuu, _mcastProp, this);
		_session.subscribeSystemChannel(_sendChuu, _mcastProp, this);
		_session.allowPull(_sendChuu, true);

		_ready = false;
		_enabled = true;
		Enumeration e = _channels.elements();
		while (e.hasMoreElements()) {
			P2PChannelElement el
					= (P2PChannelElement)e.nextElement();
			if (!el.getChuu().equals(_recvChuu)
				&& !el.getChuu().equals(_sendChuu))
				el.makeRequest(true);
		}

		_flush();
	}

	protected void _handleElement(int scheme, DataInput is) {

		P2PChannelElement el = (P2PChannelElement)
				P2PChannelElement.create(_protocolVersion, is);

		if (Log.isLevelActive(5))
			Log.verbose("P2PCC from server: " + el);

		ChannelUUId chuu = el.getChuu();
		P2PChannelElement local = (P2PChannelElement)_channels.getItem(chuu);
		if (local == null) {
			Log.warn("Mismatch P2PCC message for channel " + chuu);
			return;
		}

		// Any answer for a known channel clears its pending request and allows pulling on it.
		local.makeRequest(false);
		_session.allowPull(chuu, true);

		if (!el.isRequest() &&_listener != null && el.isAdvertised())
			_listener.handleChannelActivation(chuu);
	}

	public void handleEpoch(Epoch epoch) {
		super.handleEpoch(epoch);

		_flush();

		// Expects entries for both control channels in the table; if either is missing, the cast
		// gives null and isRequest() throws.
		if (!_ready
			&& !((P2PChannelElement)_channels.getItem(_recvChuu)).isRequest()
			&& !((P2PChannelElement)_channels.getItem(_sendChuu)).isRequest())
		{
			_ready = true;
			Log.debug("Channel control channels ready");
		}

	}
}
