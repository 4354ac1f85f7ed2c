/*
 * Channel that passes every outgoing epoch and packet through the session's packet security
 * processor before sending, and checks incoming ones as they are read. All of this runs under the
 * session lock shared with the owning session. A received packet is processed once, on first read,
 * then marked cached; an incoming epoch is checked only on channel types that validate epochs or
 * when the epoch carries a nonzero security value.
 */
package com.seltaren.platform.MCAPI;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.foundation.colException.COLException;
import com.seltaren.platform.MCAPI.E2ESec.IPacketSecurityProcessor;
import com.seltaren.platform.routingLayer.Epoch;
import com.seltaren.platform.routingLayer.EpochPacket;
import com.seltaren.platform.transportLayer.ChannelUUId;

public class SecureChannel extends MChannel {
	/**
	 * Slot type handed to the processor: 0 for fan-in, 1 for shared, -1 for any other type.
	 */
	private int _slotType = -1;
	private boolean _validateEpoch = true;
	private IPacketSecurityProcessor _psp;
	public SecureChannel(int type, ChannelUUId chuu, IPacketSecurityProcessor psp, Object sessionLock) {
		super(type, chuu, sessionLock);
		_psp = psp;
		switch(type) {
			case MChannelParams.eFanIn:
				_slotType = 0;
				// Fan-in and shared channels skip epoch checks unless the epoch sets security.
				_validateEpoch = false;
				break;
			case MChannelParams.eShared:
				_slotType = 1;
				_validateEpoch = false;
				break;
		}
	}

	public MPacket getPacket(int streamId, int index) {
		synchronized(_sessionLock) {
			// grab data and check
			EpochPacket ep = _getPacket(streamId, index);
			MPacket result = null;
			if(ep == null) {
				result = null;
			} else {
				// 256 marks a packet that has already been processed
				if(ep.spi != eCachedPacket) {
					// The packet is processed in place before being marked, so later reads convert
					// it without processing again.
					_psp.processPacket(ep, _slotType);
					ep.spi = eCachedPacket;
				}
				try {
					result = MPacket.fromEpochPacket(ep);
				} catch(Exception e) {
					// Conversion failures are rethrown as COLException carrying the cause.
					throw new COLException(this, "Cannot get packet", e);
				}
			}
			return result;
		}
	}

	public boolean sendEpoch(MEpoch epoch) {
		synchronized(_sessionLock) {
			int seq = _createEpochId();
			boolean result;
			// A negative epoch id means none could be allocated, so nothing is sent.
			if(seq < 0) {
				result = false;
			} else {
				// convert and queue
				Epoch working = epoch.toEpoch(seq);
				// Protection runs after the epoch is built with its sequence number.
				_psp.protectEpoch(_chuu, working);
				result = _sendEpoch(working);
			}
			return result;
		}
	}
	public boolean sendPacket(MPacket packet) {
		synchronized(_sessionLock) {
			EpochPacket working = packet.toEpochPacket();
			_psp.protectPacket(_chuu.number, working, _slotType);
			return _sendPacket(working);
		}
	}

	// convert an epoch, validating it if required
	protected MEpoch _convertEpoch(Epoch working) {
		MEpoch result;
		// A failed check yields null, so the caller gets no epoch.
		if(_validateEpoch || working.security != 0) {
			if(_psp.processEpoch(_chuu, working)) {
				result = MEpoch.fromEpoch(working);
			} else {
				result = null;
				Log.error("E2Esec: Epoch check-sum mismatch on " + _chuu);
			}
		} else {
			result = MEpoch.fromEpoch(working);
		}
		return result;
	}
}
