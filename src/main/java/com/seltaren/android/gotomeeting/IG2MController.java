/*
 * Contract for the meeting controller that G2MService injects, calls attachService on, and returns
 * from onBind.
 */
package com.seltaren.android.gotomeeting;

import android.os.Handler;

public interface IG2MController {

	public void handleMessage(int message, Object data);

	void setHandler(Handler activityHandler);
	
	void attachService(G2MService service);
	void setInMeeting(boolean inMeeting);
	void pauseMeeting();
	void resumeMeeting();
	void leaveMeeting();
	void endMeeting();
}
