package com.seltaren.android.gotomeeting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.models.IOutOfSessionModel;
import com.seltaren.universal.models.OutOfSessionModel;
import com.seltaren.universal.ui.helpers.UIOperation;

/**
 * Receive Android broadcast intent of Shutdown and set the exit reason as LEFT
 */
public class ShutdownReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.debug("ShutdownReceiver: onRecieve called when device shuts down");
		// The exit reason is recorded before the application is asked to leave, so it is already
		// stored when that operation runs.
		OutOfSessionModel.getInstance().setLeaveReason(IOutOfSessionModel.LeaveReason.LEFT);
		G2MApplication.getApplication().doOperation(UIOperation.LEAVE_MEETING);
	}

}
