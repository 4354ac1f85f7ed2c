package com.seltaren.sharedlib.sharedsettings;

import com.seltaren.foundation.utils.ECContainer;

import java.io.IOException;

/**
 * Framework which manages sharing of settings to all participants of a
 * MCAPI {@link IMSession}.
 * 
 * Settings are either for all participant (global ) or for a particular 
 * participant (not global, called per participant setting).
 * The settings are sent with a timestamp.  Only settings with a newer timestamps
 * than the current one will be accepted.
 * 
 * If the {@link SharedSpaceMgr} is not enabled, 
 * some settings may have been received already (maybe not all of them).  
 * The settings will be notified one by one, as soon as the {@link SharedSpaceMgr}
 * becomes enabled.  Then, the {@link ISharedSettingsListener#sharedSettingsEnabled()}
 * event will be sent.
 * 
 * A single {@link ISharedSettingsListener} can be registered for each setting name.
 * This listener is used to monitor changes to the setting locally as well as 
 * to see changes sent to/by other participants.
 * 
 * @see ISharedSettingsListener 
 * 
 * 
 */
public interface ISharedSettingsMgr {

	/**
	 * Registers an {@link ISharedSettingsListener} for a setting name.
	 * The listener will be notified for every change to the setting.
	 * For this reason, the listener must be registered on all participants
	 * and registration must be done early on as any setting can be 
	 * sent as soon as the {@link SharedSpaceMgr} becomes available.
	 * Therefore, the notification may get notified for the setting before
	 * the registration is complete.
	 * 
	 * @param name String name of the setting
	 * @param listener ISharedSettingsListener to be used for notification
	 */
	public abstract void addListener(String name,
			ISharedSettingsListener listener);

	/**
	 * Unregisters the {@link ISharedSettingsListener} for a setting. 
	 * 
	 * @param name String name of the setting
	 */
	public abstract void removeListener(String name);

	/**
	 * Updates a per participant setting. The value is expected to
	 * contain a setting for the local participant. 
	 * 
	 * @param name String name of the setting
	 * @param id int id of the participant affected by the change
	 * @param value ECContainer containing the new value for the participant
	 * @throws IOException occurs while setting the shared object
	 */
	public abstract void updateSetting(String name, int id, ECContainer value) throws IOException;

	/**
	 * Updates a setting global to all participants.
	 * 
	 * @param name String name of the global setting
	 * @param value ECContainer containing the new value
	 * @throws IOException occurs while setting the shared object
	 */
	public abstract void updateGlobalSetting( String name, ECContainer value) throws IOException;

	/**
	 * Disposes of all structures used by this manager.  
	 */
	public abstract void dispose();

}
