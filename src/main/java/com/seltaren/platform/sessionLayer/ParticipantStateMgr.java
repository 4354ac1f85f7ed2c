package com.seltaren.platform.sessionLayer;

import com.seltaren.foundation.colException.COLException;
import com.seltaren.foundation.utils.DataBuffer;
import com.seltaren.platform.routingLayer.Epoch;

import java.io.DataInput;

/**
 *  ParticipantStateMgr is the manager of the participant state in the session.
 */
public class ParticipantStateMgr extends BaseStateMgr {

	/**
	 * Default constructor
	 */
	public ParticipantStateMgr() {
		super(923, 943, eChTypeMCast);
	}

	/**
	 * Without a session nothing is sent.
	 */
	public void leave() {
		if (_session != null)
			_sendElement(_session.getParticipantId(), ParticipantElement.eLeaving, 0, 0);
	}
	
	public void dismiss(int pid) {
		_sendElement(pid, 0, 0, ParticipantElement.eDismiss);
	}
	
	public void promote(int pid, int to) {
		_sendElement(pid, 0, to, 0);
	}
	

	public void handleEpoch(Epoch epoch) {
		if (_listener != null) {
			// Without a listener the epoch is not passed to the base class either; with one, a
			// null element is delivered after each epoch.
			super.handleEpoch(epoch);
			_listener.handleParticipantState(null);
		}
	}

	/**
	 *  Handle participant elements received from server
	 * @param scheme Channel scheme for the channel element belongs to
	 * @param is DataInput to read channel elements from
	 */
	protected void _handleElement(int scheme, DataInput is) 
	{ 
		// Assumes a listener is set; malformed input makes create throw COLException.
		_listener.handleParticipantState(ParticipantElement.create(_protocolVersion, is, scheme));	
	}

	/**
	 * Leave, dismiss and promote share this one layout; fields a request does not change are sent
	 * as 0.
	 */
	private void _sendElement(int pid, int state, int role, int dismissal) {
		ParticipantElement el = new ParticipantElement();
		el.pid = pid;
		el.state = state;
		el.role = role;
		el.dismissal = dismissal;

		DataBuffer ms = _createSendBuffer(_sendScheme, 1);
		try { el.serialize(_protocolVersion, ms, _sendScheme); }
		catch (Exception ex) {
			throw new COLException(this, "_sendElement()", ex);
		}
		ms.rewind();
		_send(ms);
	}

}
