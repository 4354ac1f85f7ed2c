package com.seltaren.universal.telemetry;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Builder for Free Session properties.
 * 
 * This builder is used to create a Free Session Statistics report.
 */
public class FreeSessionEventBuilder
{
	private boolean _muteFeatureUsed = false;
	private boolean _videoToggleFeatureUsed = false;
	private boolean _inviteOthersFeatureUsed = false;
	private volatile boolean _sessionWasMeaningful = false;
	private int _reconnectionAttempts = 0;
	private int _successfulReconnections = 0;
	private long _sessionStartTime;
	private long _reconnectStartTime;
	private Timer _meaningfulSessionTimer;
	
	// reported instead of a negative session duration
	private static final long NEGATIVE_TIME_ERROR_CODE = -2;
	/**
	 * 2 * 60 * 1000 = 120000 ms, the delay before a session counts as meaningful.
	 */
	private static final long TWO_MINUTES_MS = 2*60*1000;
	
	public FreeSessionEventBuilder()
	{
		// initialize the start time to be when the builder is created
		_sessionStartTime = System.currentTimeMillis();
	}
	
	/**
	 * @return Session Duration time in milliseconds since the free session started
	 */
	private long getSessionDuration()
	{
		// a negative time will be sent to telemetry as an error
		long duration = System.currentTimeMillis() - _sessionStartTime;
		// currentTimeMillis follows the wall clock, so the clock being set back can make the
		// difference negative. Example: start 1000, now 900 gives -100, which is reported as -2.
		return (duration < 0) ? NEGATIVE_TIME_ERROR_CODE : duration; 
	}
	
	/**
	 * Send an event to Telemetry to report a free session reconnection
	 * 
	 * @param wasSuccess whether the reconnection attempt was successful
	 */
	private void sendReconnectionEvent(final boolean wasSuccess)
	{
		Telemetry.Event reconnectionEvent = Telemetry.createEvent(EventName.FREE_RECONNECTION);
		
		reconnectionEvent.add(PropertyName.FREE_RECONNECTION_SUCCESSFUL, wasSuccess);
		// reconnectStarted must run before the outcome is reported. Otherwise _reconnectStartTime
		// is still 0 and the duration spans the whole epoch.
		reconnectionEvent.add(PropertyName.FREE_RECONNECTION_DURATION, TimeFormatUtil.formatTimeAsSeconds(System.currentTimeMillis() - _reconnectStartTime));
		
		Telemetry.send(reconnectionEvent);
	}
	
	/**
	 * Stops the meaningful session timer, if it is running.
	 */
	public synchronized void cancelMeaningfulSessionTimer()
	{
		if(_meaningfulSessionTimer != null)
		{
			// Cancelling drops the pending task. If two minutes have not yet passed, the session
			// stays not meaningful. Clearing the field lets a later start begin a fresh two-minute
			// window.
			_meaningfulSessionTimer.cancel();
			_meaningfulSessionTimer = null;
		}
	}
	
	/**
	 * Called when a free session reconnection attempt has failed
	 */
	public void reconnectFailed()
	{
		sendReconnectionEvent(false);
	}
	
	/**
	 * Called when a free session reconnection is started
	 */
	public void reconnectStarted()
	{
		_reconnectStartTime = System.currentTimeMillis();
		// Attempts are counted when a reconnect starts, not when it ends. Attempts minus successes
		// therefore includes failed reconnects and any still in progress.
		_reconnectionAttempts++;
	}
	
	/**
	 * Called when a free session reconnection has succeeded
	 */
	public void reconnectSucceeded()
	{
		// Only successes change a counter. reconnectFailed sends its event but leaves both counts
		// as they are.
		_successfulReconnections++;
		sendReconnectionEvent(true);
	}
		
	/**
	 * Sends an event to Telemetry with session statistics
	 */
	public void sendSessionStatistics()
	{
		// Reads the meaningful flag as it stands at this moment. Sending does not stop the timer,
		// which can still set the flag afterwards.
		Telemetry.Event statisticEvent = Telemetry.createEvent(EventName.FREE_SESSION_STATISTICS);
		statisticEvent.add(PropertyName.FREE_MUTE_USED, _muteFeatureUsed);
		statisticEvent.add(PropertyName.FREE_VIDEO_TOGGLE_USED, _videoToggleFeatureUsed);
		statisticEvent.add(PropertyName.FREE_INVITE_OTHERS_USED, _inviteOthersFeatureUsed);
		statisticEvent.add(PropertyName.FREE_SESSION_WAS_MEANINGFUL, _sessionWasMeaningful);
		statisticEvent.add(PropertyName.FREE_RECONNECTION_ATTEMPTS, _reconnectionAttempts);
		statisticEvent.add(PropertyName.FREE_SUCCESSFUL_RECONNECTIONS, _successfulReconnections);
		statisticEvent.add(PropertyName.SESSION_DURATION, TimeFormatUtil.formatTimeAsSeconds(getSessionDuration()));
		Telemetry.send(statisticEvent);
	}
	
	/**
	 * Call to specify that user has shared meeting info with others. 
	 */
	public void setInviteOthersFeatureUsed()
	{
		_inviteOthersFeatureUsed = true;
	}
	
	/**
	 * Call to specify that the mute feature was used
	 */
	public void setMuteFeatureUsed()
	{
		_muteFeatureUsed = true;
	}
	
	/**
	 * Call to specify that the video toggle feature was used
	 */
	public void setVideoToggleFeatureUsed()
	{
		_videoToggleFeatureUsed = true;
	}
	
	/**
	 * Starts the timer that will determine if a free session is "meaningful."
	 */
	public synchronized void startMeaningfulSessionTimer()
	{
		/* 
		Only start the timer if it's not already running, and only if
		we haven't already determined that the session was meaningful. 
		*/
		if(_meaningfulSessionTimer == null && !_sessionWasMeaningful)
		{
			// Timer runs the task on its own thread, so the flag is written from there. Once true,
			// it is never reset, which makes later start calls no-ops.
			_meaningfulSessionTimer = new Timer();
			_meaningfulSessionTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					FreeSessionEventBuilder.this._sessionWasMeaningful = true;
				}
			}, TWO_MINUTES_MS);
		}
	}
}
