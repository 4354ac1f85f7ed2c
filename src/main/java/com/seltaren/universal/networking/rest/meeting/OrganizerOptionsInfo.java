/*
 * Holds an organizer's account feature flags, such as whether meetings, webinars, training or chat
 * are enabled or disabled. set(JSONObject) copies them from a JSON object, and the
 * IOrganizerOptionsInfo getters return them. All flags are primitives and read false until a set
 * call assigns them. The object can be refilled by calling set again, and each call overwrites the
 * flags it reaches.
 */
package com.seltaren.universal.networking.rest.meeting;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.networking.rest.meeting.api.IOrganizerOptionsInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class OrganizerOptionsInfo implements IOrganizerOptionsInfo
{
	private boolean isMeetingEnabled;
	private boolean isWebinarEnabled;
	private boolean isFreeConfCallEnabled;
	private boolean isCorporateAccount;
	private boolean isSightboardEnabled;
	private boolean isTrainingEnabled;
	private boolean isSyncReminders;
	private boolean isChatAndQADisabled;
	private boolean isChatDisabled;
	private boolean isControlDisabled;
	private boolean isAttendeeListDisabled;
	private boolean isRecordMeetingDisabled;
	private boolean isOrganizerPromotionDisabled;
	private boolean isNativeEndpointDisabled;

	@Override
	public boolean isAttendeeListDisabled()
	{
		return isAttendeeListDisabled;
	}

	@Override
	public boolean isChatAndQADisabled()
	{
		return isChatAndQADisabled;
	}

	@Override
	public boolean isChatDisabled()
	{
		return isChatDisabled;
	}

	@Override
	public boolean isControlDisabled()
	{
		return isControlDisabled;
	}

	@Override
	public boolean isCorporateAccount()
	{
		return isCorporateAccount;
	}

	@Override
	public boolean isFreeConfCallEnabled()
	{
		return isFreeConfCallEnabled;
	}

	@Override
	public boolean isMeetingEnabled()
	{
		return isMeetingEnabled;
	}

	@Override
	public boolean isNativeEndpointDisabled()
	{
		return isNativeEndpointDisabled;
	}

	@Override
	public boolean isOrganizerPromotionDisabled()
	{
		return isOrganizerPromotionDisabled;
	}

	@Override
	public boolean isRecordMeetingDisabled()
	{
		return isRecordMeetingDisabled;
	}

	@Override
	public boolean isSightboardEnabled()
	{
		return isSightboardEnabled;
	}

	@Override
	public boolean isSyncReminders()
	{
		return isSyncReminders;
	}

	@Override
	public boolean isTrainingEnabled()
	{
		return isTrainingEnabled;
	}

	@Override
	public boolean isWebinarEnabled()
	{
		return isWebinarEnabled;
	}

	@Override
	public void set(JSONObject json)
	{
		// A null argument leaves every flag as it was.
		if (json != null)
		{
			try
			{
				// getBoolean throws when a key is missing or not a boolean, so assignment stops at
				// that key: flags read before it take new values and those after it keep their
				// previous ones. For example, without corporateAccount the first five flags update
				// and the remaining nine do not.
				isMeetingEnabled = json.getBoolean("meetingEnabled");
				// Some JSON keys differ from the field names: allowFreeConfCall feeds
				// isFreeConfCallEnabled, and each allow...Disabled key feeds the matching Disabled
				// flag.
				isFreeConfCallEnabled = json.getBoolean("allowFreeConfCall");
				isWebinarEnabled = json.getBoolean("webinarEnabled");
				isSyncReminders = json.getBoolean("syncReminders");
				isChatAndQADisabled = json.getBoolean("allowChatAndQADisabled");
				isCorporateAccount = json.getBoolean("corporateAccount");
				isTrainingEnabled = json.getBoolean("trainingEnabled");
				isChatDisabled = json.getBoolean("allowChatDisabled");
				isControlDisabled = json.getBoolean("allowControlDisabled");
				isAttendeeListDisabled = json.getBoolean("attendeeListDisabled");
				isRecordMeetingDisabled = json.getBoolean("recordMeetingDisabled");
				isOrganizerPromotionDisabled = json.getBoolean("organizerPromotionDisabled");
				isNativeEndpointDisabled = json.getBoolean("nativeEndpointDisabled");
				isSightboardEnabled = json.getBoolean("sightboardEnabled");
			}
			catch (JSONException e)
			{
				// Only the message is logged, and the caller is not told that just part of the
				// flags were updated.
				Log.error(e.getMessage());
			}
		}
	}

	@Override
	public void setIsAttendeeListDisabled(boolean isAttendeeListDisabled)
	{
	}

	@Override
	public void setIsChatAndQADisabled(boolean isChatAndQADisabled)
	{
	}

	@Override
	public void setIsChatDisabled(boolean isChatDisabled)
	{
	}

	@Override
	public void setIsControlDisabled(boolean isControlDisabled)
	{
	}

	@Override
	public void setIsCorporateAccount(boolean isCorporateAccount)
	{
	}

	@Override
	public void setIsFreeConfCallEnabled(boolean isFreeConfCallEnabled)
	{
	}

	@Override
	public void setIsMeetingEnabled(boolean isMeetingEnabled)
	{
	}

	@Override
	public void setIsNativeEndpointDisabled(boolean isNativeEndpointDisabled)
	{
	}

	@Override
	public void setIsOrganizerPromotionDisabled(boolean isOrganizerPromotionDisabled)
	{
	}

	@Override
	public void setIsRecordMeetingDisabled(boolean isRecordMeetingDisabled)
	{
	}

	@Override
	public void setIsSightboardEnabled(boolean isSightboardEnabled)
	{
	}

	@Override
	public void setIsSyncReminders(boolean isSyncReminders)
	{
	}

	@Override
	public void setIsTrainingEnabled(boolean isTrainingEnabled)
	{
	}

	@Override
	public void setIsWebinarEnabled(boolean isWebinarEnabled)
	{
	}
}
