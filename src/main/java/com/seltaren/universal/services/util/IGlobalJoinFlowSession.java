/*
 * Exposes what a global join flow gathers (audio, meeting and session info, and the meeting ID)
 * and whether the join targets a webinar.
 */
package com.seltaren.universal.services.util;

import com.seltaren.universal.networking.rest.IAudioInfo;
import com.seltaren.universal.networking.rest.IMeetingInfo;
import com.seltaren.universal.networking.rest.ISessionInfo;

public interface IGlobalJoinFlowSession {
	
	public IAudioInfo getAudioInfo();
	
	public String getMeetingId();
	
	public IMeetingInfo getMeetingInfo();

	public ISessionInfo getSessionInfo();

	public boolean isWebinar();
}
