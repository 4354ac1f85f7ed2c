/*
 * Holds one code per meeting role (moderator, speaker, listener) as plain strings, and any of them
 * may be null. AudioInfoDataAdapter fills them from the reply and reads either the listener or the
 * moderator code.
 */
package com.seltaren.universal.networking.rest.meeting.audio;

/**
 * Domain object holding the access codes for different audio types
 */
public class AccessCodes
{
	private String _moderator;
	private String _speaker;
	private String _listener;
	
	public String getListener()
	{
		return _listener;
	}
	
	public String getModerator()
	{
		return _moderator;
	}
	
	public String getSpeaker()
	{
		return _speaker;
	}
	
	public void setListener(String listener)
	{
		_listener = listener;
	}
	
	public void setModerator(String moderator)
	{
		_moderator = moderator;
	}
	
	public void setSpeaker(String speaker)
	{
		_speaker = speaker;
	}
}
