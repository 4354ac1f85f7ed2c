/*
 * Contract for registering listeners on named shared settings, publishing participant or global
 * values to them, and disposing the manager.
 */
package unnamed;

import java.io.IOException;

public interface SharedSettingsManager {
	public abstract void register(String name, SharedSettingListener listener);
	
	public abstract void unregister(String objName);
	
	public abstract void setParticipantValue(String name, int currentPlaybackId, XmlStruct settingValue) throws IOException;
	
	public abstract void setGlobalValue(String name, XmlStruct settingValue) throws IOException;

	public abstract void dispose();
}
