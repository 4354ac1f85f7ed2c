package com.seltaren.sharedlib.sharedsettings;

import com.seltaren.foundation.utils.ECContainer;

/**
 * One listener per setting name. SharedSettings only calls it while it is registered, and only for
 * entries that pass the recency checks.
 */
public interface ISharedSettingsListener {

	/**
	 * Triggered when shared settings become enabled (or when
	 * the {@link SharedSettingsMgr} is enabbled and settings have been set
	 * early from other participants).  After this event is delivered,
	 * any local data can be distributed to other participants through
	 * shared settings.
	 */
	public void sharedSettingsEnabled();

	/**
	 * Triggered when a new global setting has been created or
	 * when a global setting change.
	 * 
	 * @param name String identifying the shared setting
	 * @param value ECContainer containing the current value 
	 */
	public void newGlobalSettingEvent(final String name,
			final ECContainer value);

	/**
	 * Triggered when a new setting has been created or when a setting change.
	 * 
	 * @param name String identifying the shared setting
	 * @param id int of the participant affected by this change
	 * @param value ECContainer containing the current value for the participant 
	 */
	public void newSettingEvent(final String name,
			final int id, final ECContainer value);
}
