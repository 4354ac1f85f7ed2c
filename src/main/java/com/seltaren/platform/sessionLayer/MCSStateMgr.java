package com.seltaren.platform.sessionLayer;

import com.seltaren.foundation.basicLogger.Log;

import java.io.DataInput;

/**
 *  MCSStateMgr is the client side manager of MCS server state
 */
public class MCSStateMgr extends BaseStateMgr {

	/**
	 * Default constructor
	 */
	public MCSStateMgr() {
		super(922);
	}
	/**
	 *  Handle MCS elements received from server
	 * @param scheme Channel scheme for the channel element belongs to
	 * @param is DataInput to read channel elements from
	 */
	protected void _handleElement(int scheme, DataInput is) 
	{ 
		// Parsing uses the stored _protocolVersion, so the incoming layout must match that version
		// before the session sees it.
		MCSElement el = MCSElement.create(_protocolVersion, is);
		Log.debug("MCSStateMGR: Received " + el.toString());
		_session.handleServerDesc(el);	
	}
}
