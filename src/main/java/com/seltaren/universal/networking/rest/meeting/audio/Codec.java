/*
 * Describes one audio codec as a plain bean: name, bitrate, channel count, frame length, payload
 * type and sampling rate. AudioInfoDataAdapter fills every field from a required JSON key of the
 * same name, so a Codec it parses has no null fields.
 */
package com.seltaren.universal.networking.rest.meeting.audio;

/**
 * Domain object holding codec information
 */
public class Codec
{
	private String  _name;
	/**
	 * Boxed Integers, so a Codec built any other way may leave these null.
	 */
	private Integer _bitrate;
	private Integer _channels;
	private Integer _frameLength;
	private Integer _payloadType;
	private Integer _samplingRate;
	
	public Integer getBitrate() 
	{
		return _bitrate;
	}
	
	public Integer getChannels() 
	{
		return _channels;
	}
	
	public Integer getFrameLength()
	{
		return _frameLength;
	}
	
	public String getName() 
	{
		return _name;
	}

	public Integer getPayloadType() 
	{
		return _payloadType;
	}
	
	public Integer getSamplingRate() 
	{
		return _samplingRate;
	}
	
	public void setBitrate(Integer bitrate) 
	{
		_bitrate = bitrate;
	}

	public void setChannels(Integer channels) 
	{
		_channels = channels;
	}
	
	public void setFrameLength(Integer frameLength)
	{
		_frameLength = frameLength;
	}
	
	public void setName(String name) 
	{
		_name = name;
	}

	public void setPayloadType(Integer payloadType) 
	{
		_payloadType = payloadType;
	}

	public void setSamplingRate(Integer samplingRate)  
	{
		_samplingRate = samplingRate;
	}
	
}
