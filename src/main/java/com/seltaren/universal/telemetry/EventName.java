package com.seltaren.universal.telemetry;

/**
 * Types of Telemetry events
 * 
 * DO NOT change the Strings! Changing these Strings should be avoided at all costs. These strings act as unique ids that allow forward compatibility,
 * and changing them can break things.
 */
public enum EventName
{
	/**
	 * The wire id here uses a dot where the other ids use underscores. It is still an id, so keep
	 * it exactly as written.
	 */
	INSTALL_REFERRER("Install.Referrer"),

	/**
	 * <b>Properties:</b><br/>
	 * {@link PropertyName#INITIATION_METHOD}
	 */
	JOIN_ATTEMPTED("Join_Attempted"),

	/**
	 * <b>Properties:</b><br/>
	 * {@link PropertyName#FAILURE_REASON}<br/>
	 * {@link PropertyName#INITIATION_METHOD}<br/>
	 * {@link PropertyName#INITIATION_TYPE}<br/>
	 * {@link PropertyName#JOIN_TIME}<br/>
	 * {@link PropertyName#JOIN_SUCCESSFUL}<br/>
	 */
	JOIN_FLOW_STATISTICS("Join_Flow"),

	/**
	 * <b>Properties:</b><br/>
	 * {@link PropertyName#CONTENT}<br/>
	 * {@link PropertyName#INITIATION_METHOD}<br/>
	 * {@link PropertyName#INITIATION_TYPE}<br/>
	 * {@link PropertyName#MAX_ATTENDEE_COUNT}<br/>
	 * {@link PropertyName#SESSION_DURATION}<br/>
	 * {@link PropertyName#UNMUTED_PERCENTAGE}<br/>
	 * {@link PropertyName#SELF_MUTED_PERCENTAGE}<br/>
	 * {@link PropertyName#ORGANIZER_MUTED_PERCENTAGE}<br/>
	 * {@link PropertyName#PHONE_CONTROLLED_AUDIO_PERCENTAGE}<br/>
	 * {@link PropertyName#PSTN_PERCENTAGE}<br/>
	 * {@link PropertyName#VOIP_PERCENTAGE}<br/>
	 * {@link PropertyName#BLUETOOTH_PERCENTAGE}<br/>
	 * {@link PropertyName#WIRED_HEADSET_PERCENTAGE}<br/>
	 * {@link PropertyName#SPEAKER_PERCENTAGE}<br/>
	 * {@link PropertyName#EARPIECE_PERCENTAGE}<br/>
	 * {@link PropertyName#NO_AUDIO_DEVICE_PERCENTAGE}<br/>
	 * {@link PropertyName#NO_AUDIO_CONNECTION_PERCENTAGE}<br/>
	 */
	SESSION_STATISTICS("Session"),

	/**
	 * <b>Properties:</b><br/>
	 * {@link PropertyName#WEARABLE_PRESENT}<br/>
	 * {@link PropertyName#WEARABLE_MUTE_USED}<br/>
	 * {@link PropertyName#WEARABLE_LEAVE_USED}<br/>
	 * {@link PropertyName#INITIATION_METHOD}<br/>
	 * {@link PropertyName#WEARABLE_DEVICE_NAME}<br/>
	 * {@link PropertyName#WEARABLE_HARDWARE_NAME}<br/>
	 * {@link PropertyName#WEARABLE_HARDWARE_MAKE}<br/>
	 * {@link PropertyName#WEARABLE_HARDWARE_MODEL}<br/>
	 * {@link PropertyName#WEARABLE_OS_BUILD}<br/>
	 * {@link PropertyName#WEARABLE_CPU_ABI}<br/>
	 * {@link PropertyName#WEARABLE_CPU_ABI_2}<br/>
	 */
	WEARABLE_USAGE("Wearables"),

	/**
	 * <b>Properties:</b><br/>
	 * {@link PropertyName#NOTIFICATION_SOURCE}<br/>
	 * {@link PropertyName#NOTIFICATION_ACTION}<br/>
	 */
	V2_NOTIFICATION("V2_Notification"),
	
	/**
	 * <b>Properties for telemetry events:</b><br>
	 * none at this time
	 */
	FREE_JOIN_ATTEMPTED("Free_Join_Attempted"),
	
	/**
	 * <b>Properties for telemetry events:</b><br>
	 * {@link PropertyName#FAILURE_REASON}<br>
	 * {@link PropertyName#JOIN_TIME}<br>
	 * {@link PropertyName#JOIN_SUCCESSFUL}<br>
	 */
	FREE_JOIN_FLOW_STATISTICS("Free_Join_Flow"),
	
	/**
	 * <b>Properties for telemetry events:</b><br>
	 * {@link PropertyName#FREE_MUTE_USED}<br>
	 * {@link PropertyName#FREE_VIDEO_TOGGLE_USED}<br>
	 * {@link PropertyName#FREE_INVITE_OTHERS_USED}<br>
	 * {@link PropertyName#SESSION_DURATION}<br>
	 * {@link PropertyName#FREE_RECONNECTION_ATTEMPTS}<br>
	 * {@link PropertyName#FREE_SUCCESSFUL_RECONNECTIONS}<br>
	 * {@link PropertyName#FREE_SESSION_WAS_MEANINGFUL}<br>
	 */
	FREE_SESSION_STATISTICS("Free_Session"),
	
	/**
	 * <b>Properties for telemetry events:</b><br>
	 * {@link PropertyName#FREE_RECONNECTION_SUCCESSFUL}<br>
	 * {@link PropertyName#FREE_RECONNECTION_DURATION}<br>
	 */
	FREE_RECONNECTION("Free_Reconnection");

	/**
	 * Stores the wire id for the constant. This string, not the constant name, identifies the
	 * event, e.g. SESSION_STATISTICS is sent as "Session".
	 */
	private EventName(String eventName)
	{
		this._name = eventName;
	}

	/**
	 * Assigned once, in the constructor for each constant; nothing else in the enum writes it.
	 */
	private String _name;

	/**
	 * Returns the wire id, whereas name() returns the Java constant. JOIN_FLOW_STATISTICS gives
	 * "Join_Flow" here but "JOIN_FLOW_STATISTICS" from name(), so use toString wherever the id is
	 * needed.
	 */
	@Override
	public String toString()
	{
		return _name;
	}
}
