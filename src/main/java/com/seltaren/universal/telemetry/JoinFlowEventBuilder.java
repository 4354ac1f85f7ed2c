package com.seltaren.universal.telemetry;

import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;
import com.seltaren.universal.miscellaneous.IG2MController;

import java.util.Locale;

/**
 * Builder for Join Flow properties.
 * 
 * This builder is used to create a Join Flow Statistics report.
 */
public class JoinFlowEventBuilder
{
	/**
	 * The toString value of each constant is what goes out as INITIATION_METHOD, e.g. HOST_MEETNOW
	 * is sent as "MeetNow". Treat these strings as ids, like EventName.
	 */
	public enum JoinMethod
	{
		RECENT_MEETING("RecentMeetings"),
		QUICK_JOIN("QuickJoin"),
		MANUAL("Manual"),
		URL("URL"),
		HOST_MEETNOW("MeetNow"),
		SCHEDULED_MEETING("ScheduledMeeting"),
		NOTIFICATION("Notification"),
		WIDGET("Widget"),
		UNKNOWN("Unknown");

		private String name;

		private JoinMethod(String _name)
		{
			this.name = _name;
		}
		
		public String toString()
		{
		    return name;
		}
	}

	/**
	 * The constructor overwrites this default, so a null joinMethod passed in stays null rather
	 * than UNKNOWN.
	 */
	private JoinMethod _joinMethod = JoinMethod.UNKNOWN;
	private long _joinInitiationTime = 0;
	private boolean _meetingStarted = false;
	
	public JoinFlowEventBuilder(JoinMethod joinMethod)
	{
		// initialize the start time to be when the builder is created
		_joinInitiationTime = System.currentTimeMillis();
		_joinMethod = joinMethod;
	}

	/**
	 * Calculate the time it took to join the meeting
	 * 
	 * @return Join time in seconds since the join attempt
	 */
	private synchronized String calculateJoinTime()
	{
		// Example: 1500 ms elapsed is sent as "1.50". Timing starts at construction, so create one
		// builder per join attempt.
		float totalJoinTimeMillis = System.currentTimeMillis() - _joinInitiationTime;

		float joinTimeSeconds = totalJoinTimeMillis / 1000;
		return String.format(Locale.US, "%.2f", joinTimeSeconds);
	}
	
	private synchronized Telemetry.Event constructEvent()
	{
		Telemetry.Event event = Telemetry.createEvent(EventName.JOIN_FLOW_STATISTICS);
		
		// INITIATION_TYPE reflects setUserStartedMeeting only if that call happens before the
		// report; otherwise it is "Joined".
		event.add(PropertyName.INITIATION_TYPE, this._meetingStarted ? "Started" : "Joined");
		event.add(PropertyName.JOIN_TIME, calculateJoinTime());
		event.add(PropertyName.INITIATION_METHOD, _joinMethod);
		
		return event;
	}
	
	/**
	 * Converts an error code to a string representation that is more appropriate for telemetry
	 * 
	 * @param errorCode
	 *            The error code that will be converted
	 */
	private static String getTelemetryErrorCode(int errorCode)
	{
		String telemetryErrorCode;
		
		// Maps numeric join error codes to readable names. 35 and 42 both become
		// "SessionNotSupported". Any unlisted code is sent as its decimal text, e.g. 7 becomes
		// "7".
		switch(errorCode)
		{
			case IG2MController.IN_SESSION_SERVICE_START_FAILED:
				telemetryErrorCode = "InSessionServiceStartFailed";
				break;
			case IG2MController.VOICE_SERVICE_START_FAILED:
				telemetryErrorCode = "VoiceServiceStartFailed";
				break;
			case IG2MController.SESSION_STATUS_NO_SUCH_MEETING:
				telemetryErrorCode = "InvalidMeetingID";
				break;
			case IG2MController.SESSION_STATUS_EXPIRED:
				telemetryErrorCode = "SessionExpired";
				break;
			case IG2MController.SERVER_ERROR:
				telemetryErrorCode = "ServerError";
				break;
			case IG2MController.CONNECTION_ERROR:
				telemetryErrorCode = "ConnectionError";
				break;
			case IG2MController.JOIN_TIMEOUT_ERROR:
				telemetryErrorCode = "Timeout";
				break;
			case IG2MController.SECURITY_ERROR:
				telemetryErrorCode = "SecurityError";
				break;
			case IG2MController.NETWORK_CONNECTIVITY_ERROR:
				telemetryErrorCode = "NetworkConnectivityError";
				break;
			case IG2MController.SOCKET_TIMEOUT_ERROR:
				telemetryErrorCode = "SocketTimeoutError";
				break;
			case IG2MController.SESSION_NOT_SUPPORTED:
			case IG2MController.SESSION_GLOBAL_BROKER:
				telemetryErrorCode = "SessionNotSupported";
				break;
			case IG2MController.USER_LEFT_HALLWAY:
				telemetryErrorCode = "UserLeftHallway";
				break;
			case IG2MController.USER_CANCELED_JOIN:
				telemetryErrorCode = "UserCanceledJoin";
				break;
			case IG2MController.MAX_PASSWORD_ATTEMPTS_REACHED:
				telemetryErrorCode = "MaxPasswordAttemptsReached";
				break;
			case IG2MController.USER_CANCELED_END_OTHER_MEETING:
				telemetryErrorCode = "UserCanceledEndOtherMeeting";
				break;
			case IG2MController.USER_CANCELED_PASSWORD:
				telemetryErrorCode = "UserCanceledPassword";
				break;
			case IG2MController.SESSION_WEBINAR_UNABLE_TO_JOIN:
				telemetryErrorCode = "WebinarUnableToJoin";
				break;
			case IG2MController.SESSION_TRAINING_UNABLE_TO_JOIN:
				telemetryErrorCode = "TrainingUnableToJoin";
				break;
			case IG2MController.SESSION_IS_FULL:
				telemetryErrorCode = "SessionFull";
				break;
			default:
				telemetryErrorCode = Integer.toString(errorCode);
				break;
		}

		return telemetryErrorCode;
	}
	
	/**
	 * Epoch milliseconds at construction; the field is written only in the constructor.
	 */
	public long getJoinInitiationTime()
	{
		return _joinInitiationTime;
	}

	/**
	 * Sends an event to Telemetry to report that a join was attempted
	 */
	public synchronized void sendJoinAttemptReport()
	{
		// Bumps the stored attempt counter before sending. Only success also updates a counter;
		// failure does not.
		G2MSharedPreferences.incrementJoinAttemptCount();
		Telemetry.Event statisticEvent = Telemetry.createEvent(EventName.JOIN_ATTEMPTED);
		statisticEvent.add(PropertyName.INITIATION_METHOD, this._joinMethod);
		Telemetry.send(statisticEvent);
	}
	
	/**
	 * Sends an event to Telemetry to report that a join was attempted and failed
	 */
	public synchronized void sendJoinFailureReport(int errorCode)
	{
		Telemetry.Event statisticEvent = constructEvent();
		statisticEvent.add(PropertyName.FAILURE_REASON, getTelemetryErrorCode(errorCode));
		// JOIN_SUCCESSFUL is a string here ("True"/"False"), while FreeJoinFlowEventBuilder sends
		// a boolean for the same property.
		statisticEvent.add(PropertyName.JOIN_SUCCESSFUL, "False");
		Telemetry.send(statisticEvent);
	}

	/**
	 * Sends an event to Telemetry to report that a join was attempted and succeeded
	 */
	public synchronized void sendJoinSuccessReport()
	{
		G2MSharedPreferences.incrementSuccessfulJoinCount();
		Telemetry.Event statisticEvent = constructEvent();
		statisticEvent.add(PropertyName.JOIN_SUCCESSFUL, "True");
		Telemetry.send(statisticEvent);
	}
	
	/**
	 * Call this before a failure or success report, since constructEvent reads the flag when the
	 * event is built.
	 */
	public synchronized void setUserStartedMeeting(boolean startedMeeting)
	{
		_meetingStarted = startedMeeting;
	}
}
