package com.seltaren.sharedlib.sharedsettings;

/**
 * Structure used to keep the last timestamp and last Update ID.
 * 
 */
public class SettingStruct {

	/**
	 * Kept per participant id by SharedSettings and replaced on every accepted update.
	 */
	private long _timeStamp;

	private int _updateID;
	
	public SettingStruct(long ts, int updateID) {
		this._timeStamp = ts;
		this._updateID = updateID;
	}

	/**
	 * Returns timestamp of the last received setting.
	 * 
	 * @return long timestamp of the last setting 
	 */
	public long getTimeStamp() {
		return _timeStamp;
	}

	/**
	 * Returns last update ID of the last received setting.
	 * Update ID is used to differentiate between updates having the
	 * same time stamp.
	 * @return int last update ID
	 */
	public int getUpdateID() {
		return _updateID;
	}
	
	/**
	 * Increments Update ID for the setting.
	 *
	 */
	public void increamentUpdateID() {
		// Changes the stored value in place, so the next comparison in SharedSettings sees the
		// raised ID.
		_updateID++;
	}

}
