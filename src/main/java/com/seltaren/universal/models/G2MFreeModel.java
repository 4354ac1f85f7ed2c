/*
 * Holds one shared free-meeting session created from a login URL, plus a single receiver for
 * headset plug broadcasts. createSession replaces any earlier session, destroySession drops it,
 * and getSession throws NullPointerException when none exists, so a session must be created first.
 * The receiver is registered with the application context at most once and can be registered again
 * after unregistering.
 */
package com.seltaren.universal.models;

import android.content.Intent;
import android.content.IntentFilter;

import com.pelvaro.gotomeeting.free.G2MFree;
import com.pelvaro.gotomeeting.free.controllers.IG2MFreeSession;
import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.universal.ui.receivers.FreeHeadsetStateReceiver;

public class G2MFreeModel {
	
	private static G2MFreeModel _instance;
	/**
	 * Static, so the session belongs to the class; the synchronized instance methods lock the
	 * singleton while reading or replacing it.
	 */
	private static IG2MFreeSession _session;
	private FreeHeadsetStateReceiver _freeHeadsetStateReceiver;
	
	public static synchronized G2MFreeModel getInstance(){
		if(_instance == null)
			_instance = new G2MFreeModel();
		return _instance;
	}
	
	public synchronized IG2MFreeSession createSession(String loginUrl) {
		_session = G2MFree.createSession(loginUrl);
		return _session;
	}
	
	public synchronized void destroySession(){
		_session = null;
	}
	
	public synchronized IG2MFreeSession getSession(){
		if (_session == null)
        {
            throw new NullPointerException("G2M Free Session doesn't exist!");
        }
        return _session;
	}
	
	// Register the headset plug receiver once
	public void registerFreeAudioModeReceiver() {
		if (_freeHeadsetStateReceiver == null)
		{
			_freeHeadsetStateReceiver = new FreeHeadsetStateReceiver();
	    	G2MApplication.getApplication().getApplicationContext().registerReceiver(_freeHeadsetStateReceiver, 
	    			   		new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		}
    }
	
	// Unregister the headset plug receiver if registered
	public void unregisterFreeAudioModeReceiver()
	{
		if (_freeHeadsetStateReceiver != null)
		{
			G2MApplication.getApplication().getApplicationContext().unregisterReceiver(_freeHeadsetStateReceiver);
		}
		
		// Cleared in every case, so the next register call creates and registers a fresh receiver.
		_freeHeadsetStateReceiver = null;
	}
}
