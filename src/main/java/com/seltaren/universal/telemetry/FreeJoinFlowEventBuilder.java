package com.seltaren.universal.telemetry;

import com.pelvaro.gotomeeting.free.controllers.IG2MFreeSession;
import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;

import java.util.Locale;

/**
 * Builder for Free Join Flow properties.
 * 
 * This builder is used to create a Free Join Flow Statistics report.
 */
public class FreeJoinFlowEventBuilder
{
	/**
	 * Join time is measured from construction, and nothing resets it. Use one builder per join
	 * attempt, or later reports will include earlier attempts.
	 */
	private long _joinInitiationTime = 0;
	
	public FreeJoinFlowEventBuilder()
	{
		// initialize the start time to be when the builder is created
		_joinInitiationTime = System.currentTimeMillis();
	}

	/**
	 * Calculate the time it took to join the meeting
	 * 
	 * @return Join time in seconds since the join attempt
	 */
	private String calculateJoinTime()
	{
		// Example: 2340 ms elapsed becomes 2.34 s and is sent as "2.34", with a dot whatever the
		// device locale.
		float totalJoinTimeMillis = System.currentTimeMillis() - _joinInitiationTime;

		float joinTimeSeconds = totalJoinTimeMillis / 1000;
		return String.format(Locale.US, "%.2f", joinTimeSeconds);
	}
	
	private Telemetry.Event constructEvent()
	{
		Telemetry.Event event = Telemetry.createEvent(EventName.FREE_JOIN_FLOW_STATISTICS);
		
		event.add(PropertyName.JOIN_TIME, calculateJoinTime());
		
		return event;
	}
	
	/**
	 * Converts an IG2MFreeSession.ErrorCode enum to a string representation 
	 * 
	 * @param errorCode
	 *            The error code that will be converted
	 */
	private static String getTelemetryErrorCode(IG2MFreeSession.ErrorCode errorCode)
	{
		String telemetryErrorCode;
		
		// errorCode must not be null, because switching on a null enum throws
		// NullPointerException.
		switch (errorCode)
		{
			case API_AUTHENTICATION_ERROR:
				telemetryErrorCode = "ApiAuthenticationError";
				break;
			case FIREBASE_AUTHENTICATION_ERROR:
				telemetryErrorCode = "FirebaseAuthenticationError";
				break;
			case JSON_PARSE_ERROR:
				telemetryErrorCode = "JsonParseError";
				break;
			case NOT_FOUND_ERROR:
				telemetryErrorCode = "NotFoundError";
				break;
			case SERVER_ERROR:
				telemetryErrorCode = "ServerError";
				break;
			case UNKNOWN_ERROR:
				telemetryErrorCode = "UnknownError";
				break;
			case ROOM_LOCKED:
				telemetryErrorCode = "LockedRoom";
				break;
			// Codes with no case are reported by their constant name. Listed codes use the mapped
			// text instead, e.g. ROOM_LOCKED is sent as "LockedRoom".
			default:
				telemetryErrorCode = errorCode.name();
				break;
		}
		
		return telemetryErrorCode;
	}

	/**
	 * Sends an event to Telemetry to report that a join was attempted
	 */
	public synchronized void sendJoinAttemptReport()
	{
		// Only the attempt and success reports bump preference counters. A failure changes neither
		// count.
		G2MSharedPreferences.incrementFreeJoinAttemptCount();
		Telemetry.Event statisticEvent = Telemetry.createEvent(EventName.FREE_JOIN_ATTEMPTED);
		Telemetry.send(statisticEvent);
	}
	
	/**
	 * Sends an event to Telemetry to report that a join was attempted and failed
	 */
	public synchronized void sendJoinFailureReport(IG2MFreeSession.ErrorCode errorCode)
	{
		Telemetry.Event statisticEvent = constructEvent();
		statisticEvent.add(PropertyName.FAILURE_REASON, getTelemetryErrorCode(errorCode));
		// JOIN_SUCCESSFUL is added as a boolean here. JoinFlowEventBuilder sends the same property
		// as the strings "True" and "False".
		statisticEvent.add(PropertyName.JOIN_SUCCESSFUL, false);
		Telemetry.send(statisticEvent);
	}

	/**
	 * Sends an event to Telemetry to report that a join was attempted and succeeded
	 */
	public synchronized void sendJoinSuccessReport()
	{
		G2MSharedPreferences.incrementFreeSuccessfulJoinCount();
		Telemetry.Event statisticEvent = constructEvent();
		statisticEvent.add(PropertyName.JOIN_SUCCESSFUL, true);
		Telemetry.send(statisticEvent);
	}
}
