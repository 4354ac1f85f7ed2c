/*
 * Runs one timer for one packet id. After start, the timer is set to fire after pktRoundTripTime
 * and calls driveTimeout, which passes the id to the listener. dispose cancels the timer and
 * clears both references.
 */
package com.seltaren.sharedlib.shared;

import com.seltaren.platform.schedulingLayer.ITimerDriver;
import com.seltaren.foundation.scheduler.TimerTask;

public class PacketDeleter implements IPacketDeleter, ITimerDriver {

	public PacketDeleter(int pktId, IPacketDeleter.Listener listener, long pktRoundTripTime) {
		_pktId = pktId;
		_listener = listener;
		// Created here but not running until start is called.
		_timer = new TimerTask(this, pktRoundTripTime, true);
	}
	
	public int getpktId() {
		return _pktId;
	}
	
	public void start() {
		_timer.start();
	}
	
	public void dispose() {
		_timer.cancel();
		_timer = null;
		_listener = null;
	}
	

	final private int _pktId;
	private IPacketDeleter.Listener _listener;
	private TimerTask _timer;
	
	// --[ ITimerDriver interface methods ] ----------------------------
	
	public void driveTimeout() {
		_listener.deletePacket(_pktId);
	}

}
