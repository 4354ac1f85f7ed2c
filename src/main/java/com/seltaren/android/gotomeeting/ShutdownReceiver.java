package com.seltaren.android.gotomeeting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.ConferenceStatusStore;
import unnamed.Log2;
import unnamed.SessionExit;

/**
 * Receive Android broadcast intent of Shutdown and set the exit reason as LEFT
 */
public class ShutdownReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log2.debug("ShutdownReceiver: onRecieve called when device shuts down");
		// The exit reason is recorded before the launcher activity is called, so it is already
		// stored when that operation runs.
		ConferenceStatusStore.getInstance().setExitReason(SessionExit.SessionExitReason.LEFT);
		G2MApplication.launcherActivity.doOperation(0);
	}

}
