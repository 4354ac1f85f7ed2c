/*
 * Publishes setting values into a shared space and keeps one SharedSettings receiver per name,
 * which passes incoming changes to its listener. Per-participant updates are merged into a cached
 * container per name, so each send carries every participant entry written so far, each stamped
 * with session time. Global updates replace that cache. The g2aStyle flag, handed to every
 * receiver, picks the key layout and whether update ids are written. Updates need a started shared
 * space.
 */
package com.seltaren.sharedlib.sharedsettings;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.foundation.utils.ECContainer;
import com.seltaren.platform.MCAPI.IMSession;
import com.seltaren.sharedlib.sharedspaces.ISharedSpace;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class SharedSettingsMgr implements //
		ISharedSettingsMgr {

	/**
	 * Counter for g2a global updates, shared by all names and incremented before each send, so the
	 * first send carries 1.
	 */
	public int _globalUpdateId = 0;

	public SharedSettingsMgr(IMSession phoneSession,
            ISharedSpace sharedSpace, boolean g2aStyle) {
        _msession = phoneSession;
        _sharedSpace = sharedSpace;
        _g2aStyle = g2aStyle;
    }
    
    // -- [ ISharedSettingsMgr interface methods ] ----------------------------------

	/* (non-Javadoc)
	 * @see com.seltaren.sharedlib.sharedsettings.ISharedSettingsMgr#dispose()
	 */
	public void dispose() {
		// Only logs the names still registered; removeListener is what disposes a name's receiver
		// and unregisters it from the shared space.
		Enumeration enumeration = _settingsMap.keys();
		while (enumeration.hasMoreElements()) {
			Log.warn("SharedSettingsMgr.dispose(): entry remaining: " + enumeration.nextElement());
		}
		_msession = null;
		_sharedSpace = null;
		_settingsMap = null;
	}

	/* (non-Javadoc)
	 * @see com.seltaren.sharedlib.sharedsettings.ISharedSettingsMgr#addListener(java.lang.String, com.seltaren.sharedlib.sharedsettings.ISharedSettingsListener)
	 */
	public void addListener(String _name, ISharedSettingsListener _listener) {
		if (_listener == null) {
			throw new IllegalArgumentException("No listener specified for " + _name);
		}
		// A second registration for the same name throws instead of replacing the first.
		if (_settingsMap.containsKey(_name)) {
			throw new IllegalArgumentException("Listener already set for " + _name);
		}
		// The new receiver registers itself with the shared space for this name in its
		// constructor.
		SharedSettings sharedSettings = new SharedSettings(_name, _sharedSpace, _g2aStyle);
		sharedSettings.registerListener(_listener);
		_settingsMap.put(_name, sharedSettings);
	}

	/* (non-Javadoc)
	 * @see com.seltaren.sharedlib.sharedsettings.ISharedSettingsMgr#removeListener(java.lang.String)
	 */
	public void removeListener(String name) {
		SharedSettings sharedSettings = (SharedSettings) _settingsMap.get(name);
		if (sharedSettings != null) {
			_settingsMap.remove(name);
			sharedSettings.dispose();
		}
	}

	/* (non-Javadoc)
	 * @see com.seltaren.sharedlib.sharedsettings.ISharedSettingsMgr#updateSetting(java.lang.String, int, com.seltaren.foundation.utils.ECContainer)
	 */
	public void updateSetting(String name, int id, ECContainer value) throws IOException {
		if (_sharedSpace == null || !_sharedSpace.isStarted()) {
			throw new IllegalStateException("SharedSetting not yet started");
		}

		// A negative id publishes the value as the whole shared object, with no merging, timestamp
		// or update id.
		if (id < 0) {
			_sharedSpace.setSharedObject(name, value);
		} else {
			ECContainer values = (ECContainer)_prevValues.get(name);
            if (values == null) {
                values = new ECContainer();
                _prevValues.put(name, values);
            }
            long timeStamp = _msession.getTime();
            if (_g2aStyle) {
            	SharedSettings _sharedSettings = (SharedSettings) _settingsMap.get(name);
            	// Sends the receiver's last accepted update id plus one, or 1 when none is stored,
            	// or 0 if no receiver exists for the name.
            	values.setInt(SharedSettings.updateIDPrefix + id, (_sharedSettings == null ? 0 : _sharedSettings.getNextUpdateID(id,timeStamp)));
            }
            // For id 5 in g2a style the keys are "~5" update id, "~~5" timestamp and "5" value;
            // otherwise "~5" timestamp and "5" value.
            values.setInt64(SharedSettings.timestampPrefix(_g2aStyle) + id, timeStamp);
        	values.setContainer(Integer.toString(id), value);
            _sharedSpace.setSharedObject(name, values);
		}
	}

	/* (non-Javadoc)
	 * @see com.seltaren.sharedlib.sharedsettings.ISharedSettingsMgr#updateGlobalSetting(java.lang.String, com.seltaren.foundation.utils.ECContainer)
	 */
	public void updateGlobalSetting(String name, ECContainer globalValue) throws IOException {
		if (_sharedSpace == null || !_sharedSpace.isStarted()) {
			throw new IllegalStateException("SharedSetting not yet started");
		}
		ECContainer values = new ECContainer();
		// A fresh container replaces the cache, so participant entries written earlier for this
		// name are no longer sent.
		_prevValues.put(name, values);
        // Receivers take a global value only when this timestamp is strictly greater than the last
        // one they took.
        values.setInt64(SharedSettings.globalTimestamp, _msession.getTime());
		values.setContainer(SharedSettings.globalValueMember(_g2aStyle), globalValue);
		if (_g2aStyle) values.setInt(SharedSettings.globalUpdateId, ++_globalUpdateId);
		_sharedSpace.setSharedObject(name, values);
	}

    // -- [ Members ] ---------------------------------------------------------------

	private IMSession _msession;

    private ISharedSpace _sharedSpace;
    
    /**
     * Hashmap of shared settings instances. 
     */
    private Hashtable _settingsMap = new Hashtable();
    
    /**
     * Hashmap used to keep a global copy of prior settings.
     * This way, the latest version of the settings can be passed
     * to other participants without having to recreat the structure. 
     */
    private Hashtable _prevValues = new Hashtable();
    
    private boolean _g2aStyle;
    
}
