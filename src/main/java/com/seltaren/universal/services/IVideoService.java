/*
 * Declares calls to create and end a video session tied to a meeting and a conference, each
 * reporting back through a response listener.
 */
package com.seltaren.universal.services;

import java.util.Map;

public interface IVideoService
{
	void createVideoSession(String meetingId, String conferenceId, String loginToken, int videoVersion,
                String videoServer, Map<String,String> params, IServiceResponseListener errorListener);

	void endVideoSession(String meetingId, String conferenceId, String loginToken, IServiceResponseListener errorListener);
}
