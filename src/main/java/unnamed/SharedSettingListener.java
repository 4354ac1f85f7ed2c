/*
 * Receives participant values, global values and reset notices for a named shared setting.
 */
package unnamed;

public interface SharedSettingListener {
	public abstract void onParticipantValue(String name, int playbackId, XmlStruct value);
	public abstract void onGlobalValue(String name, XmlStruct value);
	public abstract void onReset();
}
