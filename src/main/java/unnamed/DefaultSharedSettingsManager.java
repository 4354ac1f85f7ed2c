/*
 * Publishes named shared settings through a SharedSpace and routes incoming values to listeners.
 * register creates one SharedSettings per name, and that object listens on the space for that
 * name. The two setters build an XML container for the name and send it through the space.
 * Participant values collect in one cached container per name, keyed by participant id with a
 * timestamp and, in g2a style, an update id. A global value replaces that cache with a fresh
 * container. Listeners must be registered before the space starts, and values can only be set
 * after it starts.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class DefaultSharedSettingsManager implements SharedSettingsManager {

	/**
	 * Maps a setting name to its SharedSettings receiver; a name can be registered only once.
	 */
	private Hashtable sharedSettings = new Hashtable();
	/**
	 * Maps a setting name to the last container sent for it. Participant values are merged into
	 * that container, so each send carries every participant entry set since the last global
	 * value.
	 */
	private Hashtable containers = new Hashtable();
	
	/**
	 * Counts global sends in g2a style across all names; the first global value sent carries id 1.
	 */
	public int updateCounter = 0;
	
	private SharedSpace sharedSpace;
	private ChannelManager session;
	
	private BuilderFactory xmlBuilderFactory;
	private boolean g2aStyle;
	
	
	public DefaultSharedSettingsManager(
			ChannelManager session,
			SharedSpace sharedSpace,
			BuilderFactory xmlBuilderFactory,
			boolean g2aStyle
			) {
		
		this.session = session;
		this.sharedSpace = sharedSpace;
		this.xmlBuilderFactory = xmlBuilderFactory;
		
		this.g2aStyle = g2aStyle;
	}
	
	@Override
	public void dispose() {
		
		
		// Report settings that are still registered.
		Enumeration keys = sharedSettings.keys();
		while(keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Log2.warn("SharedSettingsMgr.dispose(): entry remaining in _settingsMap: " + key);
		}
		
		session = null;
		sharedSpace = null;
	}
	
	@Override
	public void register(String name, SharedSettingListener listener) {
		if(sharedSpace.isStarted()) {
			throw new IllegalStateException("Must register listeners before SharedSpace.start() so you don't miss any updates.");
		}
		
		if (listener == null) {
			throw new IllegalArgumentException("No listener specified for " + name);
		}
		if (sharedSettings.containsKey(name)) {
			throw new IllegalArgumentException ("Listener already set for " + name);
		}
		
		// The SharedSettings constructor registers itself with the space as the listener for this
		// name.
		SharedSettings settings = new SharedSettings(name, sharedSpace, g2aStyle);
		settings.setListener(listener);
		
		sharedSettings.put(name, settings);
	}
	
	
	@Override
	public void unregister(String name) {
		SharedSettings settings = (SharedSettings)sharedSettings.get(name);
		if(settings != null) {
			sharedSettings.remove(name);
			// Detaching unregisters the object from the space, so no further callbacks reach its
			// listener.
			settings.detach();
		}
	}
	
	@Override
	public void setParticipantValue(String name, int participant, XmlStruct value) throws IOException {
		// A null space also covers calls made after dispose.
		if (sharedSpace == null || !sharedSpace.isStarted()) {
			throw new IllegalStateException("SharedSetting not yet started");
		}
		
		
		
		XmlStruct container = (XmlStruct)containers.get(name);
		
		if(container == null) {
			container = new XmlStruct(xmlBuilderFactory);
			
			//first time
			containers.put(name, container);
		}
		
		long currentTime = session.getCurrentTime();
		if(g2aStyle) {
			// Stays 0 when the name was never registered with this manager.
			int nextUpdateId = 0;
			if(sharedSettings.containsKey(name)) {
				SharedSettings setting = (SharedSettings)sharedSettings.get(name);
				// Example: if the last update accepted for participant 5 had id 3, this returns 4.
				nextUpdateId = setting.nextParticipantUpdateId(participant, currentTime);
			}
			container.setInt(SharedSettings.UPDATE_ID_PREFIX + participant, nextUpdateId);
		}
		// Example for participant 5: g2a style writes the update id under "~5" and the timestamp
		// under "~~5"; otherwise the timestamp goes under "~5".
		container.setLong(SharedSettings.getTimestampPrefix(g2aStyle) + participant, currentTime);
		// The value is stored under the participant's plain decimal id, which the receiving
		// SharedSettings parses back with Integer.parseInt.
		container.setStruct(Integer.toString(participant), value);

		sharedSpace.sendObject(name, container);
	}
	
	@Override
	public void setGlobalValue(String name, XmlStruct value) throws IOException {
		if (sharedSpace == null || !sharedSpace.isStarted()) {
			throw new IllegalStateException("SharedSetting not yet started");
		}
		
		//global updates completely replace any locals when the global value changes.
		//Previous locals are deleted, as they would be superceeded by the global anyway.
		
		XmlStruct container = new XmlStruct(xmlBuilderFactory);
		// Replacing the cached container drops every participant entry, so the next participant
		// value for this name starts from an empty container.
		containers.put(name, container);
	
		container.setLong(SharedSettings.GLOBAL_TIMESTAMP_KEY, session.getCurrentTime());
		container.setStruct(SharedSettings.getValueKey(g2aStyle), value);
		
		if(g2aStyle) {
			updateCounter++;
			container.setInt(SharedSettings.GLOBAL_UPDATE_ID_KEY, updateCounter);
		}
	
		sharedSpace.sendObject(name, container);
	}
}
