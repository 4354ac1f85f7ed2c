package com.seltaren.sharedlib.sharedsettings;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.foundation.utils.ECContainer;
import com.seltaren.foundation.utils.IntKeyedHashtable;
import com.seltaren.sharedlib.shared.ExceptionLogger;
import com.seltaren.sharedlib.sharedspaces.ISharedSpace;
import com.seltaren.sharedlib.sharedspaces.ISharedSpaceListener;

/**
 * Shared settings implementation.
 * <p>
 * Shared settings are shared resources shared amongst all participants.
 * They provide participant to data repository by storing shared data.
 * <p> 
 * A set of per participant setting can de defined.
 * Settings are kept in an ECContainer.  Each per participant setting is sent as an
 * ECContainer stored in it.
 * <p>
 * A setting can also be global to all participants.  In this case, it is
 * also sent in a ECContainer where the setting is identified as global by
 * its name.
 * <p>
 * In g2a style, updates to a global setting also carry an integer named
 * ~GlobalUpdateId.
 * 
 */
public class SharedSettings implements //
		ISharedSpaceListener {

	/**
	 * Member names starting with "~" never parse as integers, so they cannot be mistaken for
	 * participant ids.
	 */
	static public String globalUpdateId = "~GlobalUpdateId";

	static public String globalTimestamp = "~GlobalTimestamp";

	static public String globalValueMember(boolean g2aStyle) {
		return g2aStyle ? "~GlobalValue" : "~Global";
	}
	
	/**
	 * In g2a style the timestamp takes "~~" so it stays distinct from the "~" update ID key. For
	 * participant 7 that gives "~~7" and "~7"; the old style gives just "~7".
	 */
	static public String timestampPrefix(boolean g2aStyle) {
		return g2aStyle ? "~~" : "~";
	}

	static public String updateIDPrefix = "~";

	public SharedSettings(String name, ISharedSpace sharedSpace, boolean g2aStyle) {
		_name = name;
		this._sharedSpace = sharedSpace;
		_sharedSpace.registerListener(_name, this);
		_g2aStyle = g2aStyle;
	}

	/**
	 * Disposes of all structures used by this manager.
	 */
	public void dispose() {
		_sharedSpace.unregisterListener(_name, this);
		_sharedSpace = null;
	}

	/**
	 * Returns update ID for the next entry in the setting.
	 * If a setting was already received for the participant, its
	 * update ID plus 1 is returned; otherwise 1 is returned. The stored
	 * ID is left as it is, so the update is accepted when it comes back.
	 * 
	 * @param id id of the participant
	 * @param ts time stamp of the given settings
	 * @return int next update id
	 */
	public int getNextUpdateID(int id, long ts) {
		// The ts argument is not used.
		SettingStruct struct = (SettingStruct) _participantSettings.get(id);
		int nextID = 1;
		if (struct != null) {
			nextID = struct.getUpdateID() + 1;
		}
		return nextID;
	}

	/**
	 * Parse container for the entry associated with a participant id.
	 * 
	 * If the participant associated with the entry has a more recent
	 * setting than the current one, call 
	 * {@link ISharedSettingsListener#newSettingEvent(String, int, ECContainer)}
	 * on _listener with the container associated with the participant.
	 * 
	 * The _participantSettings hash map is then updated with the new
	 * participant setting.
	 * 
	 * @param container ECContainer to be parsed for participant settings
	 * 
	 * @return true if at least one participant settings was found in the container,
	 * 			false otherwise
	 */
	private boolean _handleParticipantSettings(ECContainer container) {
		// One container holds every participant's entry plus their timestamp and update ID
		// members. Only members that parse as an int are treated as participant ids.
		String[] tokens = container.getMembers();
		boolean foundSetting = false;
		for (int i = 0; i < tokens.length; i++) {
			String token = tokens[i];
			int recvPtid;
			try {
				recvPtid = Integer.parseInt(token);
			} catch (Exception ignore) {
				// Don't attempt to treat non-numeric keys.
				continue;
			}
			long timeStamp = container.getInt64(timestampPrefix(_g2aStyle) + token);
			ECContainer eachSetting = container.getContainer(token);
			int updateID;
			if (_g2aStyle) {
				updateID = container.getInt(updateIDPrefix + token);
			} else {
				updateID = 0;
			}
			// Stale entries are skipped but still count as found, so an older resend is not logged
			// as an error.
			if (_isMoreRecent(recvPtid, updateID, timeStamp)) {
				// Stored before the listener call, so a reentrant update sees the new timestamp.
				_participantSettings.put(recvPtid, new SettingStruct(timeStamp, updateID));
				Log.debug("Update shared setting " + _name + " for " + recvPtid);
				_listener.newSettingEvent(_name, recvPtid, eachSetting);
			}
			foundSetting = true;
		}
		return foundSetting;
	}

	/**
	 * Parse top level of the container for the global setting entry.
	 * 
	 * If the container has a successfully parsed entry, the 
	 * setting timestamp is compared to the current value and, if
	 * the new one is larger, becomes the new timestamp.  Subsequently,
	 * call 
	 * {@link ISharedSettingsListener#newGlobalSettingEvent(String, ECContainer)}
	 * on _listener with the container holding the global value.
	 *
	 * @param container ECContainer to be parsed for a global shared setting
	 * 
	 * @return true if the container includes the global setting entry,
	 * 			false otherwise
	 */
	private boolean _handleGlobalSetting(ECContainer container) {
		boolean foundSetting = false;
		// Only a strictly larger timestamp is delivered. Because the stored value starts at 0, a
		// global timestamp of 0 is never delivered.
		if (container.isMember(globalTimestamp)) {
			long timeStamp = container.getInt64(globalTimestamp);
			if (timeStamp > _globalTimestamp) {
				_globalTimestamp = timeStamp;
				_listener.newGlobalSettingEvent(_name, container.getContainer(globalValueMember(_g2aStyle)));
			}
			foundSetting = true;
		}
		return foundSetting;
	}
	
	/**
	 * Registers _listener.
	 * 
	 * Throws an IllegalArgumentException if _listener has already been regitered
	 * i.e. it is not null.
	 * 
	 * @param listener ISharedSettingsListener to be registered
	 */
	public void registerListener(ISharedSettingsListener listener) {
		// Only one listener is allowed per instance. A second call throws instead of replacing the
		// first.
		if (_listener != null) {
			throw new IllegalArgumentException("registerListener(): listener already registered.");
		}
		_listener = listener;
	}

	/** 
	 * Unregisters _listener.
	 * 
	 * @param listener ISharedSpaceListener, not used
	 */
	public void unregisterListener(ISharedSpaceListener listener) {
		_listener = null;
	}

	// --[ Private methods ] ---------------------------------------------------

	/**
	 * Checks if the newly received settings is more recent/accurte
	 * than the one we currently have.
	 *  
	 * @param senderId id of the participant whose settings are being parsed
	 * @param updatedId Update ID for the settings whose accuracy must be determined
	 * @param ts time stamp for the settings whose accuracy must be determined
	 * 
	 * @return true if the settings are more recent, false otherwise
	 */
	private boolean _isMoreRecent(int senderId, int updatedId, long ts) {
		// An id with no stored struct is always accepted.
		boolean moreRecent = true;
		SettingStruct oldStruct = (SettingStruct) _participantSettings.get(senderId);
		if (oldStruct != null) {
			// In case we have a value with the same timestamp,
			// make sure it does no come out of order
			if (_g2aStyle && updatedId <= oldStruct.getUpdateID()) {
				moreRecent = false;
			} else {
				moreRecent = _g2aStyle ? (ts >= oldStruct.getTimeStamp()) : (ts > oldStruct.getTimeStamp());
			}
		}
		return moreRecent;
	}

	// --[ ISharedSpaceListener interface methods ] ----------------------

	/**
	 * Reveives ECContainer for a participant associated with the sender id.
	 * 
	 * The container is parsed for a potential global setting and
	 * for updated participant settings.
	 * 
	 */
	public void recvSharedObject(String name, int senderId, ECContainer container) {
		// Objects that arrive with no listener registered are dropped, not queued.
		if (_listener == null) {
			return;
		}
		try {
			// The same container is checked for both a global and a per participant setting, so
			// either kind or both may be delivered.
			boolean foundGlobal = _handleGlobalSetting(container);
			boolean foundParticipant = _handleParticipantSettings(container);
			if (!foundGlobal && !foundParticipant) {
				Log.error("Unable to update shared object " + name + " for " + senderId);
			}
		} catch (Exception ex) {
			// Parsing errors are logged along with the serialized container and do not reach the
			// shared space.
			ExceptionLogger.log("SharedSettings.recvSharedObject() " + name + " id " + senderId + "\n" + container.serializeToString(), ex);
		}
	}

	/**
	 * Create and change events are handled in exactly the same way.
	 */
	public void changeSharedObjectEvent(String name, int senderId, ECContainer container) {
		recvSharedObject(name, senderId, container);
	}

	public void createSharedObjectEvent(String name, int senderId, ECContainer container) {
		recvSharedObject(name, senderId, container);
	}

	public void destroySharedObjectEvent(String name, int senderId) {
		Log.warn("Destroy SharedSettings[" + name + "]: not implemented because of ambiguities");
	}

	public void sharedSpaceEnabled() {
		if (_listener != null) {
			_listener.sharedSettingsEnabled();
		}
	}

	private long _globalTimestamp = 0;

	private IntKeyedHashtable _participantSettings = new IntKeyedHashtable();

	private String _name;

	private ISharedSpace _sharedSpace;

	private ISharedSettingsListener _listener;
	
	private final boolean _g2aStyle;
	
}
