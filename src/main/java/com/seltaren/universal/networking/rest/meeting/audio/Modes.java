/*
 * Groups four Mode entries (VoIP, toll-free, toll and private) as a plain bean, and each slot
 * stays null until set. AudioInfo holds one through getModes and setModes.
 */
package com.seltaren.universal.networking.rest.meeting.audio;

/**
 * A collection of each of the four audio modes
 */
public class Modes 
{
	private Mode _voipMode;
	private Mode _tollFreeMode;
	private Mode _tollMode;
	private Mode _privateMode;
	
	public Mode getPrivateMode() 
	{
		return _privateMode;
	}
	
	public Mode getTollFreeMode() 
	{
		return _tollFreeMode;
	}
	
	public Mode getTollMode() 
	{
		return _tollMode;
	}

	public Mode getVoipMode() 
	{
		return _voipMode;
	}
	
	public void setPrivateMode(Mode mode) 
	{
		_privateMode = mode;
	}

	public void setTollFreeMode(Mode mode) 
	{
		_tollFreeMode = mode;
	}

	public void setTollMode(Mode mode) 
	{
		_tollMode = mode;
	}
	
	public void setVoipMode(Mode mode) 
	{
		_voipMode = mode;
	}
}
