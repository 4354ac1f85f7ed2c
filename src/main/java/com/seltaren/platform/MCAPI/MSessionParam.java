package com.seltaren.platform.MCAPI;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.foundation.utils.ServerDef;

/**
 * Parameters of MSession.
 * 
 ****/
public class MSessionParam {
	
	/**
	 * isValid accepts versions 15 to 20 inclusive, and the default of 18 lies inside that range.
	 */
	static public final int minCommProtoVersion = 15;
	static public final int maxCommProtoVersion = 20;

	/**M-Platform protocol version.*/
	public int commProtoVersion;
	/**Whether the API shall use TLS or not.*/
	public boolean useTLS;	
	/**The connection specification			 */
	public ConnectionSpec connSpec;
	/**ServerDef's array of servers specification */
	public ServerDef[] serverList;
	/**Connection timeout passed on join.*/
	public int connectionTimeout;
	/**The session to join */
	public long sessionID;
	/**The participant role */
	public int role;
	/**The role's token data */
	public byte[] roleToken;

	/** 
	 * Constructor 
	 * 
	 */
	public MSessionParam() {
		commProtoVersion = 18;
		useTLS = false;
		connSpec = new ConnectionSpec(); 
		serverList = null;
		connectionTimeout = 0;
		sessionID = 0;
		// 272 is ParticipantState.eRoleParticipant.
		role = 272;
		roleToken = null;
	}
	
	/**
	 * Check if parameters are valid.
	 */
	public boolean isValid()
	{
		// Valid means the version is in range, sessionID is positive, and serverList is non-empty
		// with every entry valid. The first failure is logged.
		boolean is_valid = false;
		if (commProtoVersion < minCommProtoVersion || commProtoVersion > maxCommProtoVersion)
			Log.error("protocol version out of range");
		else if (sessionID <= 0)
			Log.error("invalid sessionID");
		else if (serverList == null || serverList.length == 0)
			Log.error("missing server definition");
		else {
			is_valid = true;
			for (int i=0; i < serverList.length; i++) {
				if (!serverList[i].isValid()) {
					Log.error("invalid server " + i);
					is_valid = false;
					break;
				}
			}
		}
		return is_valid;
	} 
}
