package com.seltaren.universal.telemetry;

/**
 * Property names for Telemetry events.
 * 
 * Every one of the properties included here must be
 * specified on the server.
 * 
 * <p/>DO NOT alter the Strings! Changing these Strings should be avoided at all costs. These strings act as unique ids that allow forward compatibility,
 * and changing them can break things.
 */
public enum PropertyName
{
	/** [Session]Indicates the audio join time*/
	AUDIO_JOIN_TIME("Audio_Join_Time"),

	/** [Session]Indicates the percentage the user was connected via PSTN */
	PSTN_PERCENTAGE("Audio_Connection_PSTN_%"),
	
	/** [Session]Indicates the percentage the user was connected via VOIP */
	VOIP_PERCENTAGE("Audio_Connection_VOIP_%"),
	
	/** [Session]Indicates the percentage the user had a bluetooth device connected*/
	BLUETOOTH_PERCENTAGE("Audio_Device_Bluetooth_%"),

	/** [Join][Session][Referrer]Indicates the campaign where the initiation came from */
	CAMPAIGN("Campaign"),

	/** [Join][Session] */
	CONTENT("Content"),
	
	/** [Session]Indicates the percentage the user was using the speaker*/
	SPEAKER_PERCENTAGE("Audio_Device_Speaker_%"),
	
	/** [Session]Indicates the percentage the user was using the earpiece*/
	EARPIECE_PERCENTAGE("Audio_Device_Earpiece_%"),

	/** [Session]Indicates the percentage the user had a wired headset connected*/
	WIRED_HEADSET_PERCENTAGE("Audio_Device_WiredHeadset_%"),
	
	/** Indicates why the join failed */
	FAILURE_REASON("Failure_Reason"),
	
	/** [Session] Indicates the number of calls requested that were attempted*/
	DIALOUT_CALLS_ATTEMPTED("Dialout_Calls_Attempted"),
	
	/** [Session] Indicates the number of calls attempted that were successful*/
	DIALOUT_CALLS_SUCCEEDED("Dialout_Calls_Succeeded"),
	
	/** [Session] Indicates the number of calls unsuccessful*/
	DIALOUT_CALLS_FAILED("Dialout_Calls_Failed"),

	/** Indicates the method the user used to join */
	INITIATION_METHOD("Initiation_Method"),
	
	/** Indicates whether the user started the session or joined it */
	INITIATION_TYPE("Initiation_Type"),

	/** [Join][Session]Indicates whether HD Faces were enabled before joining*/
	HD_FACES_ENABLED("HD_Faces_Enabled"),
	
	/** [Session]Indicates whether HD Faces attempted to render during the session */
	HD_FACES_USED("HD_Faces_Used"),
	
	/** [Session]Indicates whether Camera sharing was used during the session */
	CAMERA_SHARING_USED("Camera_Sharing_Used"),

	/** [Session]Indicates how long Camera sharing was used during the session */
	CAMERA_SHARING_TIME("Camera_Sharing_Time"),
	
	/** Indicates whether join was successful */
	JOIN_SUCCESSFUL("Join_Successful"),
	
	/** Indicates the amount of time between the user initiating the join and the join successfully completing */
	JOIN_TIME("Join_Time"),
	
	/** Indicates how the user left the session */
	LEAVE_METHOD("Leave_Method"),
	
	/**
	 * The wire id "Max_Attendees" differs from the constant name. SESSION_STATISTICS lists it.
	 */
	MAX_ATTENDEE_COUNT("Max_Attendees"),
	
	MEDIUM("Medium"),

	MUTE_ON_JOIN("Mute_On_Join"),
	
	/** [Session]Indicates the percentage the user had no audio device connected*/
	NO_AUDIO_DEVICE_PERCENTAGE("Audio_Device_None_%"),
	
	/** [Session]Indicates the percentage the user had no audio connection*/
	NO_AUDIO_CONNECTION_PERCENTAGE("Audio_Connection_None_%"),

	/** [Session]Amount of the session that the organizer was muted. Measured as a % of the total time */
	ORGANIZER_MUTED_PERCENTAGE("Organizer_Muted_%"),
	
	/** [Session]Percentage the user's audio was controlled by the phone*/
	PHONE_CONTROLLED_AUDIO_PERCENTAGE("Phone_Controlled_Audio_Percentage"),

	/** [Session]Indicates the audio connection that ws connected for the user most of the time during the session */
	PRIMARY_AUDIO_CONNECTION("Primary_Audio_Connection"),

	/** [Session]Indicates the audio device that was connected for the user most of the time during the session*/
	PRIMARY_AUDIO_DEVICE("Primary_Audio_Device"),
	
	/** [Session]Indicates the mute state that the user was in most of the time during the session*/
	PRIMARY_MUTE_STATE("Primary_Mute_State"),
	
	/** [Session]Indicates the role of the user: Organizer, Presenter, Attendee,*/
	ROLE("Role"),
	
	/** [Session]Amount of the session that the user muted themselves. Measured as a % of the total time */
	SELF_MUTED_PERCENTAGE("Self_Muted_%"),
	
	/** [Session]Indicates the length of a session in seconds */
	SESSION_DURATION("Session_Duration"),
	
	/** [Join][Session][Referrer]Indicates the source of the campaign */
	SOURCE("Source"),
	
	/** [Join][Session][Referrer]Indicates the term of the campaign  */
	TERM("Term"),
	
	/** [Session]Amount of the session that the user was unmuted. Measured as a % of the total time */
	UNMUTED_PERCENTAGE("Unmuted_%"),

	/** [Session]Indicates that the user presented during the session */
	USER_PRESENTED("User_Presented"),

	/**Is echo canceling available for the given device*/
	ECHO_CANCELING("Echo_Cancellation_Available"),
	
	/** Indicates whether mute was used during the session */
	FREE_MUTE_USED("Mute_Used"),

	/** Indicates whether camera was turned on during the session */
	FREE_VIDEO_TOGGLE_USED("Video_Toggle_Used"),

	/** Indicates whether meeting info was shared with anyone outside the session*/
	FREE_INVITE_OTHERS_USED("Invite_Others_Used"),

	/** Indicates whether user stayed in session for at least 2 minutes*/
	FREE_SESSION_WAS_MEANINGFUL("Meaningful_Session"),

	/** The number of times the ScreenShare service attempted to reconnect the free session*/
	FREE_RECONNECTION_ATTEMPTS("Reconnection_Attempts"),

	/** The number of times the ScreenShare was successful in reconnecting the free session */
	FREE_SUCCESSFUL_RECONNECTIONS("Successful_Reconnections"),
	
	/**
	 * Added to every FREE_RECONNECTION event as a boolean: true from reconnectSucceeded, false
	 * from reconnectFailed.
	 */
	FREE_RECONNECTION_SUCCESSFUL("Reconnection_Successful"),
	
	/**
	 * Time from reconnectStarted to the reported outcome, passed through
	 * TimeFormatUtil.formatTimeAsSeconds.
	 */
	FREE_RECONNECTION_DURATION("Reconnection_Duration"),
	
	/** [Context]The first CPU ABI recognized by the device. */
	WEARABLE_CPU_ABI("Wearable_CPU_ABI"), 
	
	/** [Context]The second CPU ABI recognized by the device. */
	WEARABLE_CPU_ABI_2("Wearable_CPU_ABI_2"),
	
	/** [Context]This is the name the user provides for the device. This is different from the specific product name, such as 'MOTO 360'.*/
	WEARABLE_DEVICE_NAME("Wearable_Device_Name"),
	
	/** [Context]Hardware make of the device. */
	WEARABLE_HARDWARE_MAKE("Wearable_Hardware_Make"),
	
	/** [Context]Hardware model of the device. */
	WEARABLE_HARDWARE_MODEL("Wearable_Hardware_Model"),
	
	/** [Context]The subsystem hardware name. */
	WEARABLE_HARDWARE_NAME("Wearable_Hardware_Name"),
	
	/** [Usage]Indicates that the user used the leave button on the wearable device.*/
	WEARABLE_LEAVE_USED("Wearable_Leave_Used"),
	
	/** [Usage]Indicates that the user used the mute button on the wearable device.*/
	WEARABLE_MUTE_USED("Wearable_Mute_Used"),
	
	/** [Context]OS Build of the device. */
	WEARABLE_OS_BUILD("Wearable_OS_Build"),
	
	/** [Initiation]Indicates that a wearable device was present at any point during the join-to-leave timeframe.*/
	WEARABLE_PRESENT("Wearable_Present"),

	/**
	 * Carries the NotificationSource constant name, e.g. "SupportEndedDialog".
	 */
	NOTIFICATION_SOURCE("Notification_Source"),
	
	/**
	 * Carries the NotificationAction constant name, e.g. "Later".
	 */
	NOTIFICATION_ACTION("Notification_Action");
	
	/**
	 * Stores the wire id for the constant. Several ids contain '%', e.g. "Unmuted_%", while
	 * PHONE_CONTROLLED_AUDIO_PERCENTAGE spells out "Percentage". Keep each string exactly as
	 * written, since the same id is shared by events such as SESSION_STATISTICS and
	 * FREE_SESSION_STATISTICS.
	 */
	private PropertyName(String propertyName)
	{
		this._name = propertyName;
	}

	/**
	 * Assigned once, in the constructor for each constant; nothing else in the enum writes it.
	 */
	private String _name;

	/**
	 * Returns the wire id, not the constant name. FREE_MUTE_USED goes out as "Mute_Used", without
	 * the FREE prefix, and name() would give "FREE_MUTE_USED" instead. JOIN_TIME values from both
	 * join builders are seconds with two decimals, e.g. "2.34".
	 */
	@Override
	public String toString()
	{
		return _name;
	}
}
