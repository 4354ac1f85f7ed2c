package com.seltaren.universal.networking.rest.meeting;

import com.seltaren.universal.networking.rest.meeting.audio.PhoneNumber;

import java.util.ArrayList;
import java.util.List;

/**
 * Interface that represents the organizer settings data
 */
public interface IOrganizerSettingsInfo {

	/**
	 * Gets the default locale of the user
	 * 
	 * @return String representing the locale
	 */
	public String getLocale();

	/**
	 * Sets the locale of the user
	 * 
	 * @param locale
	 *            the locale of the user
	 */
	public void setLocale(String locale);

	/**
	 * Gets the user's default timezone
	 * 
	 * @return String representation of the User's timezone
	 */
	public String getTimeZone();

	/**
	 * Sets the timezone for the user
	 * 
	 * @param timezone
	 *            the timezone to be set
	 */
	public void setTimeZone(String timezone);

	/**
	 * Gets the ArrayList of Phone number objects which represents the phone
	 * numbers of the organizer
	 * 
	 * @return ArrayList<PhoneNumber>
	 */
	public ArrayList<PhoneNumber> getAvailablePhoneNumbers();

	/**
	 * Gets the default number of days before the meeting history is deleted
	 * 
	 * @return Integer representing the number of days to keep meeting history
	 */
	public int getHistoryRetentionDays();

	/**
	 * Sets the number of days for which the meeting history should be retained
	 * for the user
	 * 
	 * @param days
	 *            number of days
	 */
	public void setHistoryRetentionDays(int days);

	/**
	 * Gets the default organizer private message
	 * 
	 * @return String representing the default organizer private message
	 */
	public String getDefaultModeratorPrivateMessage();

	/**
	 * Sets the default organizer private message
	 * 
	 * @param msg
	 *            general private message to be displayed
	 */
	public void setDefaultModeratorPrivateMessage(String msg);

	/**
	 * Gets the List of audio modes allowed for a user
	 * 
	 * @return the allowedAudioModes
	 */
	public List<String> getAllowedAudioModes();

	/**
	 * Sets the allowed audio modes for a user
	 * 
	 * @param allowedAudioModes
	 *            the allowedAudioModes to set
	 */
	public void setAllowedAudioModes(List<String> allowedAudioModes);

	/**
	 * Gets the default audio mode selected by the user
	 * 
	 * @return the defaultAudioModes
	 */
	public List<String> getDefaultAudioModes();

	/**
	 * Sets the default audio mode for the user
	 * 
	 * @param defaultAudioModes
	 *            the defaultAudioModes to set
	 */
	public void setDefaultAudioModes(List<String> defaultAudioModes);

	/**
	 * Gets the allowable toll countries
	 * 
	 * @return the allowedTollCountries
	 */
	public List<String> getAllowedTollCountries();

	/**
	 * Sets the allowable toll countries
	 * 
	 * @param allowedTollCountries
	 *            the allowedTollCountries to set
	 */
	public void setAllowedTollCountries(List<String> allowedTollCountries);

	/**
	 * Gets the allowable toll-free countries
	 * 
	 * @return the allowedTollFreeCountries
	 */
	public List<String> getAllowedTollFreeCountries();

	/**
	 * Sets the allowable toll-free countries
	 * 
	 * @param allowedTollFreeCountries
	 *            the allowedTollFreeCountries to set
	 */
	public void setAllowedTollFreeCountries(
			List<String> allowedTollFreeCountries);

	/**
	 * Gets the default toll countries
	 * 
	 * @return the defaultTollCountries
	 */
	public List<String> getDefaultTollCountries();

	/**
	 * Sets the default toll countries
	 * 
	 * @param defaultTollCountries
	 *            the defaultTollCountries to set
	 */
	public void setDefaultTollCountries(List<String> defaultTollCountries);

	/**
	 * Gets the default toll-free countries
	 * 
	 * @return the defaultTollFreeCountries
	 */
	public List<String> getDefaultTollFreeCountries();

	/**
	 * Sets the default toll-free countries
	 * 
	 * @param defaultTollFreeCountries
	 *            the defaultTollFreeCountries to set
	 */
	public void setDefaultTollFreeCountries(
			List<String> defaultTollFreeCountries);

	/**
	 * Gets the user preferred country
	 * 
	 * @return the preferredCountry
	 */
	public String getPreferredCountry();

	/**
	 * Gets the native endpoint version
	 * 
	 * @return the nativeEPVersion
	 */
	public int getNativeEPVersion();

	/**
	 * Sets the native endpoint version
	 * 
	 * @param nativeEPVersion
	 *            the nativeEPVersion to set
	 */
	public void setNativeEPVersion(int nativeEPVersion);

	/**
	 * Sets the preferred country
	 * 
	 * @param preferredCountry
	 *            the preferredCountry to set
	 */
	public void setPreferredCountry(String preferredCountry);
}
