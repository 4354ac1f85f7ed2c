package com.seltaren.universal.networking.rest.meeting.audio;

/**
 * A single audio mode with its selected and supported flags
 */
public class Mode
{
	/**
	 * Both flags stay null until set, and isSupported returns that null as it is.
	 */
	private Boolean _selected;
	private Boolean  _supported;

	public Boolean getSelected() 
	{
		return _selected;
	}
	
	public Boolean isSupported() 
	{
		return _supported;
	}
	
	public void setSelected(Boolean selected) 
	{
		_selected = selected;
	}

	public void setSupported(Boolean supported) 
	{
		_supported = supported;
	}
}
