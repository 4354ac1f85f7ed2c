package com.seltaren.universal.ui.helpers;

import android.os.Message;

/**
 * A simple interface for listening to messages from the logic layer.
 */
public interface IUIMessageListener {	
	/**
	 * Returns true when the message was consumed. The UI codes below are negative, while codes
	 * such as those in InsessionHelper are positive.
	 */
	boolean handleG2MMessage(Message message);
	
	// UI message codes, all negative.
	
	static final int FINISH   = -2;
	static final int SET_CHILD = -3; 
	static final int UNSET_CHILD = -4;
	static final int SET_PARENT = -5;
	static final int CALL_CONNECTED = -6;
	static final int CALL_DISCONNECTED = -7;
	static final int VIEW_SCREEN_CHANGED = -8;
	static final int ACTIVE_CHILD_ACTIVITY = -9;
	static final int INACTIVE_CHILD_ACTIVITY = -10;
}
