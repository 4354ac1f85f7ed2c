/*
 * Builds an OrganizerSettingsInfo from an organizer settings JSON object. Top-level keys give the
 * native endpoint version, history retention, locale and time zone, and an optional nested audio
 * object gives the mode and country lists plus the preferred country and moderator message. Absent
 * keys leave their field at the default, 0 for ints and null otherwise, which matters for
 * getAvailablePhoneNumbers because it reads the lists without null checks.
 */
package com.seltaren.universal.networking.rest.meeting;

import com.seltaren.foundation.basicLogger.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrganizerSettingsInfoDataAdapter
{
	/**
	 * json must be non-null, since only JSONException is caught. On a parse error the object is
	 * still returned with whatever fields were set before the failing key; for example, if audio
	 * is present but defaultModes is not an array, the top-level values already read are kept and
	 * every audio field stays null.
	 */
	public IOrganizerSettingsInfo getOrganizerSettingsInfo(JSONObject json)
	{
		IOrganizerSettingsInfo organizerSettings = new OrganizerSettingsInfo();
		try
		{
			if (json.has("nativeEPVersion"))
			{
				organizerSettings.setNativeEPVersion(json.getInt("nativeEPVersion"));
			}
			if (json.has("historyRetentionDays"))
			{
				organizerSettings.setHistoryRetentionDays(json.getInt("historyRetentionDays"));
			}
			if (json.has("locale"))
			{
				organizerSettings.setLocale(json.getString("locale"));
			}
			if (json.has("timeZone"))
			{
				organizerSettings.setTimeZone(json.getString("timeZone"));
			}
			if (json.has("audio"))
			{
				JSONObject audio = json.getJSONObject("audio");
				if (audio.has("defaultModes"))
				{
					JSONArray defaultModes = audio.getJSONArray("defaultModes");
					// Each array becomes a fresh ArrayList in the same order, so an empty array
					// gives an empty list rather than null, which getAvailablePhoneNumbers can
					// iterate.
					List<String> defaultModesList = new ArrayList<String>();
					for (int i = 0; i < defaultModes.length(); i++)
					{
						defaultModesList.add(defaultModes.getString(i));
					}
					organizerSettings.setDefaultAudioModes(defaultModesList);
				}
				if (audio.has("allowedModes"))
				{
					JSONArray allowedModes = audio.getJSONArray("allowedModes");
					List<String> allowedModesList = new ArrayList<String>();
					for (int i = 0; i < allowedModes.length(); i++)
					{
						allowedModesList.add(allowedModes.getString(i));
					}
					organizerSettings.setAllowedAudioModes(allowedModesList);
				}
				if (audio.has("defaultModeratorPrivateMessage"))
				{
					organizerSettings.setDefaultModeratorPrivateMessage(audio.getString("defaultModeratorPrivateMessage"));
				}
				if (audio.has("defaultTollCountries"))
				{
					JSONArray defaultTollCountries = audio.getJSONArray("defaultTollCountries");
					List<String> defaultTollCountriesList = new ArrayList<String>();
					for (int i = 0; i < defaultTollCountries.length(); i++)
					{
						defaultTollCountriesList.add(defaultTollCountries.getString(i));
					}
					organizerSettings.setDefaultTollCountries(defaultTollCountriesList);
				}
				if (audio.has("allowedTollCountries"))
				{
					JSONArray allowedTollCountries = audio.getJSONArray("allowedTollCountries");
					List<String> allowedTollCountriesList = new ArrayList<String>();
					for (int i = 0; i < allowedTollCountries.length(); i++)
					{
						allowedTollCountriesList.add(allowedTollCountries.getString(i));
					}
					organizerSettings.setAllowedTollCountries(allowedTollCountriesList);
				}
				if (audio.has("defaultTollFreeCountries"))
				{
					JSONArray defaultTollFreeCountries = audio.getJSONArray("defaultTollFreeCountries");
					List<String> defaultTollFreeCountriesList = new ArrayList<String>();
					for (int i = 0; i < defaultTollFreeCountries.length(); i++)
					{
						defaultTollFreeCountriesList.add(defaultTollFreeCountries.getString(i));
					}
					organizerSettings.setDefaultTollFreeCountries(defaultTollFreeCountriesList);
				}
				if (audio.has("allowedTollFreeCountries"))
				{
					JSONArray allowedTollFreeCountries = audio.getJSONArray("allowedTollFreeCountries");
					List<String> allowedTollFreeCountriesList = new ArrayList<String>();
					for (int i = 0; i < allowedTollFreeCountries.length(); i++)
					{
						allowedTollFreeCountriesList.add(allowedTollFreeCountries.getString(i));
					}
					organizerSettings.setAllowedTollFreeCountries(allowedTollFreeCountriesList);
				}
				// preferredCountry is read from inside audio, not from the top level.
				if (audio.has("preferredCountry"))
				{
					organizerSettings.setPreferredCountry(audio.getString("preferredCountry"));
				}
			}
		}
		catch (JSONException e)
		{
			// The error is logged and swallowed, so callers cannot tell a partial result from a
			// complete one.
			Log.error("OrganizerSettingsInfoDataAdapter.getOrganizerSettingsInfo: Error parsing JSON", e);
		}

		return organizerSettings;
	}
}
