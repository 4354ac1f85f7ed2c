package com.seltaren.universal.networking.rest.meeting;

import com.seltaren.universal.networking.rest.IAudioInfo;
import com.seltaren.universal.networking.rest.IMeetingInfo;
import com.seltaren.universal.networking.rest.ISessionInfo;

import java.io.IOException;

/**
 * An interface for helper class that parses Session Data
 */
public interface ISessionDataAdapter {

	/**
	 * meeting&rest responses
	 */
	String STARTED = "Ok";
	/**
	 * Status strings from the legacy JSON API. They are compared case-insensitively.
	 * NO_SUCH_MEETING and INVALID_MEETING_ID both map to status 8, and any value not listed here
	 * maps to status 10 in the session data adapter.
	 */
	String NOT_STARTED = "MeetingNotStarted";
	String NO_SUCH_MEETING = "NoSuchMeeting";
	String INVALID_MEETING_ID = "InvalidMeetingId";
	String EXPIRED = "MeetingExpired";
	String SERVER_ERROR = "ServerError";
	String GLOBAL_BROKER = "GlobalBrokerSession";
	String UNABLE_TO_PROCESS = "UnableToProcess"; 

	/**
	 * An interface for setting the session data
	 * 
	 * @param data
	 * @throws IOException
	 */
	public void setSessionDataFromObject(Object data) throws IOException;

	/**
	 * An interface for getting audio related data
	 * 
	 * @return an object that represents audio data
	 */
	public IAudioInfo getAudioInfo();

	/**
	 * An interface for getting meeting related data
	 * 
	 * @return an object that represents meeting data
	 */
	public IMeetingInfo getMeetingInfo();

	/**
	 * An interface for getting session related data
	 * 
	 * @return an object that represents session data
	 */
	public ISessionInfo getSessionInfo();
}
