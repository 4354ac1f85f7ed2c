/*
 * Holds an organizer's settings: native endpoint version, history retention, locale, time zone and
 * audio options given as lists of audio modes and country codes. OrganizerSettingsInfoDataAdapter
 * fills it from JSON through the setters. getAvailablePhoneNumbers combines the allowed and
 * default lists into a sorted list of dial-in entries. equals compares two instances by calling
 * each public method whose name starts with get on both, and hashCode hashes the twelve fields
 * that the field getters return.
 */
package com.seltaren.universal.networking.rest.meeting;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.networking.rest.meeting.audio.PhoneNumber;
import com.seltaren.universal.util.LocaleUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class OrganizerSettingsInfo implements IOrganizerSettingsInfo
{
	private int _nativeEPVersion;
	private List<String> _defaultAudioModes;
	private List<String> _allowedAudioModes;
	private List<String> _defaultTollCountries;
	private List<String> _allowedTollCountries;
	private List<String> _defaultTollFreeCountries;
	private List<String> _allowedTollFreeCountries;
	private String _preferredCountry;
	private String _defaultModeratorPrivateMessage;
	private int _historyRetentionDays;
	private String _locale;
	private String _timeZone;

	@Override
	public boolean equals(Object other)
	{
		// Stays false on each exception path, so a getter that fails makes the objects compare
		// unequal.
		boolean isEqual = false;

		if (other != null && other instanceof OrganizerSettingsInfo)
		{
			if (this == other)
			{
				isEqual = true;
			}
			else
			{
				OrganizerSettingsInfo otherInfo = (OrganizerSettingsInfo)other;
				try
				{
					// getMethods includes inherited public methods, so getClass and
					// getAvailablePhoneNumbers are invoked too; the latter builds phone number
					// lists for both objects, and a getter that throws ends in the
					// InvocationTargetException handler with a false result.
					for (Method m : this.getClass().getMethods())
					{
						if (m.getName().startsWith("get"))
						{
							Object thisObj = m.invoke(this);
							Object otherObj = m.invoke(otherInfo);
							// Two nulls count as equal; otherwise the first differing value
							// returns false at once, in whatever order getMethods yields the
							// methods.
							if (thisObj == null)
							{
								if (otherObj != null)
								{
									return isEqual;
								}
							}
							else
							{
								if (!thisObj.equals(otherObj))
								{
									return isEqual;
								}
							}
						}
					}
					isEqual = true;
				}
				catch (IllegalAccessException e)
				{
					Log.error("OrganizerSettingsInfo.equal() unable to access a getter", e);
				}
				catch (InvocationTargetException e)
				{
					Log.error("OrganizerSettingsInfo.equal() unable to invoke a getter", e);
				}
			}
		}
		return isEqual;
	}

	@Override
	public int hashCode()
	{
		// The ints are boxed into the array, and List.hashCode depends on element order, matching
		// the order-sensitive List.equals that equals relies on.
		return Arrays.hashCode(new Object[] { _nativeEPVersion, _defaultAudioModes, _allowedAudioModes,
				_defaultTollCountries, _allowedTollCountries, _defaultTollFreeCountries,
				_allowedTollFreeCountries, _preferredCountry, _defaultModeratorPrivateMessage,
				_historyRetentionDays, _locale, _timeZone });
	}

	@Override
	public List<String> getAllowedAudioModes()
	{
		return _allowedAudioModes;
	}

	@Override
	public List<String> getAllowedTollCountries()
	{
		return _allowedTollCountries;
	}

	@Override
	public List<String> getAllowedTollFreeCountries()
	{
		return _allowedTollFreeCountries;
	}

	/**
	 * Precondition: the allowed audio modes must be set, and so must the allowed and default
	 * country lists for each mode they contain, because contains and the loops dereference them
	 * without null checks.
	 */
	@Override
	public ArrayList<PhoneNumber> getAvailablePhoneNumbers()
	{
		ArrayList<PhoneNumber> availableNumbers = new ArrayList<PhoneNumber>();
		// Example: allowed modes TOLL and TOLLFREE, allowed toll countries US and DE, default toll
		// countries US, allowed and default toll-free countries US yields three entries: US toll
		// marked default, DE toll, and US toll-free marked default with the localized toll-free
		// text appended to its display name.
		if (getAllowedAudioModes().contains("TOLL"))
		{
			for (String countryCode : getAllowedTollCountries())
			{
				PhoneNumber number = new PhoneNumber();
				number.setCountryCode(countryCode);
				number.setCountryDisplayName(LocaleUtil.getDisplayCountry(countryCode));
				number.setTollFree(false);
				if (getDefaultTollCountries().contains(countryCode))
				{
					number.setDefault();
				}
				availableNumbers.add(number);
			}
		}
		// Toll-free entries are separate objects from toll ones, so a country allowed in both
		// modes appears twice.
		if (getAllowedAudioModes().contains("TOLLFREE"))
		{
			for (String countryCode : getAllowedTollFreeCountries())
			{
				PhoneNumber number = new PhoneNumber();
				number.setCountryCode(countryCode);
				number.setCountryDisplayName(LocaleUtil.getDisplayCountry(countryCode)
						+ " "
						+ ApplicationModel.getInstance().getContext().getString(R.string.Audio_Toll_Free));
				number.setTollFree(true);
				if (getDefaultTollFreeCountries().contains(countryCode))
				{
					number.setDefault();
				}
				availableNumbers.add(number);
			}
		}

		// Sorted by PhoneNumber's own compareTo, which decides the final order of toll and
		// toll-free entries.
		Collections.sort(availableNumbers);

		return availableNumbers;
	}

	@Override
	public List<String> getDefaultAudioModes()
	{
		return _defaultAudioModes;
	}

	@Override
	public String getDefaultModeratorPrivateMessage()
	{
		return _defaultModeratorPrivateMessage;
	}

	@Override
	public List<String> getDefaultTollCountries()
	{
		return _defaultTollCountries;
	}

	@Override
	public List<String> getDefaultTollFreeCountries()
	{
		return _defaultTollFreeCountries;
	}

	@Override
	public int getHistoryRetentionDays()
	{
		return _historyRetentionDays;
	}

	@Override
	public String getLocale()
	{
		return _locale;
	}

	@Override
	public int getNativeEPVersion()
	{
		return _nativeEPVersion;
	}

	@Override
	public String getPreferredCountry()
	{
		return _preferredCountry;
	}

	@Override
	public String getTimeZone()
	{
		return _timeZone;
	}

	@Override
	public void setAllowedAudioModes(List<String> allowedAudioModes)
	{
		_allowedAudioModes = allowedAudioModes;
	}

	@Override
	public void setAllowedTollCountries(List<String> allowedTollCountries)
	{
		_allowedTollCountries = allowedTollCountries;
	}

	@Override
	public void setAllowedTollFreeCountries(List<String> allowedTollFreeCountries)
	{
		_allowedTollFreeCountries = allowedTollFreeCountries;
	}

	@Override
	public void setDefaultAudioModes(List<String> defaultAudioModes)
	{
		_defaultAudioModes = defaultAudioModes;
	}

	@Override
	public void setDefaultModeratorPrivateMessage(String defaultModeratorPrivateMessage)
	{
		_defaultModeratorPrivateMessage = defaultModeratorPrivateMessage;
	}

	@Override
	public void setDefaultTollCountries(List<String> defaultTollCountries)
	{
		_defaultTollCountries = defaultTollCountries;
	}

	@Override
	public void setDefaultTollFreeCountries(List<String> defaultTollFreeCountries)
	{
		_defaultTollFreeCountries = defaultTollFreeCountries;
	}

	@Override
	public void setHistoryRetentionDays(int historyRetentionDays)
	{
		_historyRetentionDays = historyRetentionDays;
	}

	@Override
	public void setLocale(String locale)
	{
		_locale = locale;
	}

	@Override
	public void setNativeEPVersion(int nativeEPVersion)
	{
		_nativeEPVersion = nativeEPVersion;
	}

	@Override
	public void setPreferredCountry(String country)
	{
		_preferredCountry = country;
	}

	@Override
	public void setTimeZone(String timeZone)
	{
		_timeZone = timeZone;
	}
}
