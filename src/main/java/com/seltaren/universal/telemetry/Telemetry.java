package com.seltaren.universal.telemetry;

import android.os.Build;
import android.provider.Settings;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.sharedlib.shared.ExceptionLogger;
import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;
import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.universal.models.InSessionModel;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.services.util.DeviceInfo;
import com.seltaren.universal.services.util.EndpointInfo;
import com.seltaren.universal.util.CPUInfo;
import com.seltaren.universal.util.NetworkInformation;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONException;

public class Telemetry
{
	public static final String EVENT_TIME = "ev_time";
	public static final String EVENT_SOURCE = "ev_source";
	public static final String EVENT_INDEX = "ev_index";
	public static final String EVENT_SOURCE_TYPE = "ev_sourcetype";
	public static final String EVENT_NAME = "ev_name";
	public static final String ENDPOINT_TYPE = "ep_type";
	public static final String OS_NAME = "Operating_System";
	public static final String JOIN_ATTEMPT_COUNT = "Join_Attempt_Count";
	public static final String JOIN_SUCCESS_COUNT = "Join_Success_Count";
	public static final String FREE_JOIN_ATTEMPT_COUNT = "Free_Join_Attempt_Count";
	public static final String FREE_JOIN_SUCCESS_COUNT = "Free_Join_Success_Count";
	public static final String HARDWARE_NAME = "Hardware_Name";
	public static final String HARDWARE_MAKE = "Hardware_Make";
	public static final String HARDWARE_MODEL = "Hardware_Model";
	public static final String ENDPOINT_BUILD = "Endpoint_Build";
	public static final String OS_BUILD = "OS_Build";
	public static final String OS_VERSION = "OS_Version";
	public static final String OS_LOCALE = "OS_Locale";
	public static final String COUNTRY_CODE = "Country_Code";
	public static final String DEVICE_TYPE = "Device_Type";
	public static final String NETWORK_TYPE = "Network_Type";
	public static final String DEVICE_ID = "id_dev";
	public static final String SESSION_ID = "Session_ID";
	public static final String SESSION_TRACKING_ID = "Session_Tracking_ID";
	public static final String PARTICIPANT_ID = "Participant_ID";
	public static final String MEETING_ID = "Meeting_ID";
	public static final String PLATFORM = "Platform";
	public static final String PRODUCT = "Product";
	public static final String DONT_KEEP_ACTIVITIES = "Don't_Keep_Activities";
	public static final String CPU_ABI = "CPU_ABI";
	public static final String CPU_ABI_2 = "CPU_ABI_2";
	public static final String CPU_INFO = "CPU_Information";
	public static final String TIME_ZONE = "Time_Zone";

	/**
	 * Pattern uses a 24-hour clock and has no zone suffix. The zone is fixed to UTC where the
	 * formatter is built.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	/**
	 * Counts events sent through send. Each new Event records the current value, so events created
	 * between two sends share an index.
	 */
	private static Integer index = 0;

	/**
	 * All global attributes and queued events go through this one builder. Its fields are shared
	 * statics, so constructing any other TelemetryBuilder empties this queue too.
	 */
	private static TelemetryService.TelemetryBuilder _telemetryBuilder = new TelemetryService.TelemetryBuilder();

	/**
	 * Add global name - value pair to be reported with every telemetry event. Blank or null values are not added.
	 * 
	 * @param name
	 * @param value
	 */
	private static synchronized void addGlobalAttribute(final String name, final String value)
	{
		// Null and empty values are skipped, so a missing value leaves any earlier value for that
		// name in place until the next send clears the map. A later call with the same name
		// replaces the value.
		if(value != null && value.length() != 0) {
			synchronized (_telemetryBuilder) {
				_telemetryBuilder.setTelemetryGlobalAttribute(name, value);
			}
		}
	}

	/**
	 * Create a new telemetry event with the given name.
	 * 
	 * @param name
	 * @return the new event
	 */
	public static Event createEvent(EventName name)
	{
		return new Event(name);
	}

	/**
	 * Use URLEncoder to encode string, if value is null set value as "NotAvailable".
	 * 
	 * @param value
	 * @return encoded string
	 */
	private static String encodeValue(String value)
	{
		// A null value gives "NotAvailable". Anything else is form-encoded, e.g. "a b" becomes
		// "a+b".
		String result = "NotAvailable";
		try
		{
			result = value == null ? "NotAvailable" : URLEncoder.encode(value, "UTF-8");
		} catch(UnsupportedEncodingException e)
		{
			//Mostly to suppress the warning for the above function catch - this error would not occur for UTF-8.
		}
		return result;
	}

	/**
	 * Returns a string containing the current UTC date
	 * 
	 * @return UTC Date String
	 */
	private static String getCurrentTimestampUTC()
	{
		// A new formatter is built on each call because SimpleDateFormat is not safe to share
		// across threads.
		SimpleDateFormat sdfAmerica = new SimpleDateFormat(DATE_FORMAT);
		TimeZone utcZone = TimeZone.getTimeZone("UTC");
		sdfAmerica.setTimeZone(utcZone);
		Date convertedDate = new Date();
		return sdfAmerica.format(convertedDate);
	}

	/**
	 * Kinda naive way of creating a unique index for each event.. The index is incremented
	 * each time an event is sent.
	 * 
	 * @return int
	 */
	public static int getIndex() {
		return index;
	}

	/**
	 * Get status of Don't Keep Activities developer option
	 * 
	 * @return true if option is enabled
	 */
	private static boolean isDontKeepActivitiesEnabled() {
		// A missing setting counts as 0 (disabled). Only the value 1 counts as enabled.
		int result = 0;	//0 or 1, default 0
		// The setting moved to Settings.Global in API 17.
		if (Build.VERSION.SDK_INT < 17) {
			result = Settings.System.getInt(G2MApplication.getApplication().getContentResolver(), Settings.System.ALWAYS_FINISH_ACTIVITIES, 0);
		}
		else {
			result = Settings.System.getInt(G2MApplication.getApplication().getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0);
		}

		return (result == 1);
	}

	/**
	 * Send an event with the queued TelemetryEvents
	 * 
	 * @param event
	 */
	static public void send(Event event) {
		try {
			// Adding, counting and building happen under one lock, so no other event can be queued
			// between them. Building empties both the queue and the global attributes, which is
			// why every Event constructor sets the globals again.
			synchronized (_telemetryBuilder) {
				_telemetryBuilder.addTelemetryEvent(event);
				index++;
				TelemetryService.getInstance().log(_telemetryBuilder.create(), null);
			}
		} catch (JSONException e) {
			// If building throws, the queue is not cleared and the event stays queued for the next
			// send. The index has already moved on.
			ExceptionLogger.log("Unable to queue telemetry event: " + event.get(EVENT_NAME), e);
		}
	}

	/**
	 * Queue an event to be sent later.
	 * 
	 * @param event
	 */
	static public void addEvent(Event event) {
		// This does not advance the index. The event goes out on the next send or sendEvents.
		synchronized (_telemetryBuilder) {
			_telemetryBuilder.addTelemetryEvent(event);
		}
	}

	/**
	 * Send the all queued events
	 */
	public static void sendEvents()
	{
		try {
			// Sends everything queued by addEvent as one entry with the current globals. Each
			// event carries its own name, index and time.
			synchronized (_telemetryBuilder) {
				TelemetryService.getInstance().log(_telemetryBuilder.create(), null);
			}
		} catch (JSONException e) {
			ExceptionLogger.log("Unable to queue telemetry events", e);
		}
	}

	/**
	 * A telemetry event contains a name and a set of properties and values.
	 */
	public static class Event extends HashMap<String, Object> {
		private Event(EventName name)
		{
			// Globals live in the builder, not in this map. The event's name, index and time,
			// PLATFORM and values set through add belong to the event itself.
			addGlobalAttribute(DEVICE_ID, DeviceInfo.getDeviceID());
			addGlobalAttribute(ENDPOINT_BUILD, EndpointInfo.getProductBuild());
			addGlobalAttribute(ENDPOINT_TYPE, EndpointInfo.getProductBuildType());
			//Event name
			put(EVENT_NAME, name.toString());
			//Event index
			put(EVENT_INDEX, index.toString());
			addGlobalAttribute(EVENT_SOURCE, EndpointInfo.getProductIdentity());
			addGlobalAttribute(EVENT_SOURCE_TYPE, "ep_telemetry_0");
			put(EVENT_TIME, getCurrentTimestampUTC());
			addGlobalAttribute(OS_NAME, "Android");
			G2MApplication.EnumApplicationState applicationState = G2MApplication.getApplicationState();
			if(applicationState == G2MApplication.EnumApplicationState.Hallway || applicationState == G2MApplication.EnumApplicationState.WaitingRoom) {
				//Mark the platform as Global when an in-session model exists
				if(InSessionModel.getInSessionModel() != null) {
					put(PLATFORM, "Global");
				}
			}
			// Only WaitingRoom adds the session fields. Hallway adds meeting ID and product, then
			// falls through to default. Other states add none of these.
			if(MeetingModel.getInstance().getSessionInfo() != null)
			{
				switch (applicationState)
				{
					case WaitingRoom:
						//Add global session related params
						addGlobalAttribute(SESSION_ID, MeetingModel.getInstance().getSessionInfo().getSessionId());
						addGlobalAttribute(SESSION_TRACKING_ID, MeetingModel.getInstance().getSessionTrackingId());
						addGlobalAttribute(PARTICIPANT_ID, String.valueOf(MeetingModel.getInstance().getSessionInfo().getParticipantId()));
						addGlobalAttribute(MEETING_ID, MeetingModel.getInstance().getMeetingId());
						addGlobalAttribute(PRODUCT, MeetingModel.getInstance().getProduct().name());
						break;
					case Hallway:
						addGlobalAttribute(MEETING_ID, MeetingModel.getInstance().getMeetingId());
						addGlobalAttribute(PRODUCT, MeetingModel.getInstance().getProduct().name());
					default:
						//We add join attempts and join success counts in the following addGlobalAttribute lines
						break;
				}
			}
			// String.valueOf never gives an empty string, so the counts are always added.
			addGlobalAttribute(JOIN_ATTEMPT_COUNT, String.valueOf(G2MSharedPreferences.getJoinAttemptCount()));
			addGlobalAttribute(JOIN_SUCCESS_COUNT, String.valueOf(G2MSharedPreferences.getJoinSuccessCount()));
			addGlobalAttribute(FREE_JOIN_ATTEMPT_COUNT, String.valueOf(G2MSharedPreferences.getFreeJoinAttemptCount()));
			addGlobalAttribute(FREE_JOIN_SUCCESS_COUNT, String.valueOf(G2MSharedPreferences.getFreeJoinSuccessCount()));
			addGlobalAttribute(HARDWARE_NAME, DeviceInfo.getHardwareName());
			addGlobalAttribute(HARDWARE_MAKE, DeviceInfo.getHardwareMake());
			addGlobalAttribute(HARDWARE_MODEL, DeviceInfo.getHardwareModel());
			addGlobalAttribute(ENDPOINT_BUILD, EndpointInfo.getProductBuild());
			addGlobalAttribute(DEVICE_TYPE, ApplicationModel.getInstance().isATablet() ? "tablet" : "phone");
			addGlobalAttribute(NETWORK_TYPE, NetworkInformation.getInstance().getRadioType());
			addGlobalAttribute(CPU_ABI, Build.CPU_ABI);
			addGlobalAttribute(CPU_ABI_2, Build.CPU_ABI2);
			addGlobalAttribute(CPU_INFO, CPUInfo.isNeon() ? "Neon" : "NotNeon");
			addGlobalAttribute(OS_BUILD, DeviceInfo.getPlatformBuild());
			addGlobalAttribute(OS_VERSION, DeviceInfo.getPlatformVersion());
			addGlobalAttribute(OS_LOCALE, DeviceInfo.getPlatformLocale());
			// Only the country code is URL-encoded. A null code is reported as "NotAvailable".
			addGlobalAttribute(COUNTRY_CODE, encodeValue(NetworkInformation.getInstance().getNetworkCountryCode()));
			addGlobalAttribute(TIME_ZONE, TimeZone.getDefault().getDisplayName());
			addGlobalAttribute(DONT_KEEP_ACTIVITIES, Telemetry.isDontKeepActivitiesEnabled() ? "True" : "False");
		}

		public Event add(PropertyName property, Object value)
		{
			// The key is the property's toString form. A null value is left out when the event is
			// turned into JSON.
			put(property.toString(), value);
			return this;
		}
	}
}
