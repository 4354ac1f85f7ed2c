/*
 * Holds one meeting's audio settings as a mutable bean behind the AudioSettings interface, with
 * one plain getter and setter per field and no validation. AudioInfoDataAdapter fills it from a
 * web-service JSON reply. It sets the raw values first: flags, access codes, tickets, servers and
 * codecs. It then sets the derived ones: supported and initial modes, the access code, private
 * message and speaker token chosen for the user's role, and the bridge address. Lists and nested
 * objects are stored by reference as passed in, and isHybrid is the only member that computes
 * anything.
 */
package com.seltaren.android.gotomeeting.net.rest.meeting.audio;

import java.util.List;

import com.seltaren.universal.networking.rest.meeting.audio.*;

import unnamed.AudioSettings;

/**
 * Domain object holding audio information
 */
public class AudioInfo implements AudioSettings
{
	// Fields
	private Boolean _isVoip;
	/**
	 * With _isVoip above and _isPrivate below, these are the audio-type flags. The boolean getters
	 * unbox them, so each must be set before isVoip, isPstn, isPrivate or isHybrid is read, or a
	 * NullPointerException follows.
	 */
	private Boolean _isPstn;
	private Boolean _isPrivate;
	/**
	 * Comma-separated mode list: "VoIP,PSTN,Private", or just "Private" for a private-only
	 * meeting, as set by the adapter.
	 */
	public  String  _supportedModes;
	/**
	 * The single code picked from _accessCodes for the user's role, or empty when none applies.
	 */
	public  String  _accessCode;
	private String  _itfBillingId;
	/**
	 * One of "Private", "PSTN", "VoIP", "Hybrid" or empty, as derived by the adapter.
	 */
	private String  _initialMode;
	/**
	 * The VoIP ticket picked from _voipTickets for the user's role, or empty when none applies.
	 */
	private String  _speakerAuthToken;
	/**
	 * With _VCBPort, the bridge address: the adapter copies it from the first front-end processor
	 * IP and the front-end port.
	 */
	public  String  _VCBIP;
	public  String  _privateMessage;
	private Boolean _asUpdates;
	private Boolean _rtUpdates;
	private Boolean _dtx;
	private Modes   _modes;
	private AccessCodes _accessCodes;
	private Integer _VCBPort;
	private PrivateMessages _privateMessages;
	private Integer _fepPort;
	private Boolean _disableUdp;
	private List<VGW> _vgws;
	private List<String> _fepIps;
	private List<Integer> _vgwPorts;
	/**
	 * Set to 0 by the adapter before any audioPin value from the reply is read.
	 */
	private Integer _audioPin;
	private String  _correlationKey;
	private List<Codec> _codecs;
	private List<PhoneNumber> _phoneNumbers;
	private VoipTickets _voipTickets;
	
	@Override
	public String getAccessCode() 
	{
		return _accessCode;
	}

	@Override
	public AccessCodes getAccessCodes() 
	{
		return _accessCodes;
	}

	@Override
	public Boolean getAsUpdates() 
	{
		return _asUpdates;
	}
	
	@Override
	public Integer getAudioPin()
	{
		return _audioPin;
	}
	
	@Override
	public List<Codec> getCodecs()
	{
		return _codecs;
	}
	
	@Override
	public Boolean getDtx()
	{
		return _dtx;
	}

	@Override
	public List<String> getFepIps()
	{
		return _fepIps;
	}
	
	@Override
	public Integer getFepPort()
	{
		return _fepPort;
	}
	
	@Override
	public String getInitialMode()
	{
		return _initialMode;
	}

	@Override
	public String getItfBillingId() 
	{
		return _itfBillingId;
	}
	
	public Modes getModes() 
	{
		return _modes;
	}

	@Override
	public List<PhoneNumber> getPhoneNumbers() 
	{
		return _phoneNumbers;
	}

	@Override
	public String getPrivateMessage() 
	{
		return _privateMessage;
	}

	@Override
	public PrivateMessages getPrivateMessages() 
	{
		return _privateMessages;
	}

	@Override
	public Boolean getRtUpdates() 
	{
		return _rtUpdates;
	}

	@Override
	public String getSessionCorrelationKey()
	{
		return _correlationKey;
	}
	
	@Override
	public String getSpeakerAuthToken() 
	{
		return _speakerAuthToken;
	}

	@Override
	public String getSupportedModes() 
	{
		return _supportedModes;
	}

	@Override
	public String getVCBIP()
	{
		return _VCBIP;
	}
	
	@Override
	public Integer getVCBPort()
	{
		return _VCBPort;
	}
	
	@Override
	public List<Integer> getVgwPorts() 
	{
		return _vgwPorts;
	}

	@Override
	public List<VGW> getVgws() 
	{
		return _vgws;
	}

	@Override
	public VoipTickets getVoipTickets() 
	{
		return _voipTickets;
	}

	@Override
	public Boolean isDisableUdp() 
	{
		return _disableUdp;
	}
	
	@Override
	public boolean isHybrid() 
	{
		// True only when both PSTN and VoIP are on. For example, audioType "voip,pstn" gives true
		// and "voip" alone gives false. It unboxes both flags, so both must be set first.
		return _isPstn && _isVoip;
	}

	@Override
	public boolean isPrivate() 
	{
		return _isPrivate;
	}

	@Override
	public boolean isPstn() 
	{
		return _isPstn;
	}
	
	@Override
	public boolean isVoip() 
	{
		return _isVoip;
	}

	@Override
	public void setAccessCode(String accessCode) 
	{
		_accessCode = accessCode;
	}

	@Override
	public void setAccessCodes(AccessCodes accessCodes) 
	{
		_accessCodes = accessCodes;
	}
	
	@Override
	public void setAsUpdates(Boolean updates) 
	{
		_asUpdates = updates;
	}
	
	@Override
	public void setAudioPin(Integer pin)
	{
		_audioPin = pin;
	}
	
	@Override
	public void setCodecs(List<Codec> codecs)
	{
		_codecs = codecs;
	}
	
	@Override
	public void setDisableUdp(Boolean disable) 
	{
		_disableUdp = disable;
	}
	
	@Override
	public void setDtx(Boolean dtx) 
	{
		_dtx = dtx;
	}

	@Override
	public void setFepIps(List<String> fepIps)
	{
		_fepIps = fepIps;
	}
	
	@Override
	public void setFepPort(Integer fepPort)
	{
		_fepPort = fepPort;
	}

	@Override
	public void setInitialMode(String mode) 
	{
		_initialMode = mode;
	}

	@Override
	public void setItfBillingId(String id) 
	{
		_itfBillingId = id;
	}

	public void setModes(Modes modes) 
	{
		_modes = modes;
	}
	
	@Override
	public void setPhoneNumbers(List<PhoneNumber> numbers) 
	{
		_phoneNumbers = numbers;
	}

	@Override
	public void setPrivate(Boolean isPrivate) 
	{
		_isPrivate = isPrivate;
	}

	@Override
	public void setPrivateMessage(String privateMessage) 
	{
		_privateMessage = privateMessage;
	}

	@Override
	public void setPrivateMessages(PrivateMessages privateMessages) 
	{
		_privateMessages = privateMessages;
	}

	@Override
	public void setPstn(Boolean pstn) 
	{
		_isPstn = pstn;
	}

	@Override
	public void setRtUpdates(Boolean updates) 
	{
		_rtUpdates = updates;
	}
	
	@Override
	public void setSessionCorrelationKey(String key)
	{
		_correlationKey = key;
	}
	
	@Override
	public void setSpeakerAuthToken(String token) 
	{
		_speakerAuthToken = token;
	}

	@Override
	public void setSupportedModes(String modes)
	{
		_supportedModes = modes;
	}
	
	@Override
	public void setVCBIP(String ipAddress)
	{
		_VCBIP = ipAddress;
	}
	
	@Override
	public void setVCBPort(Integer port)
	{
		_VCBPort = port;
	}
	
	@Override
	public void setVgwPorts(List<Integer> ports) 
	{
		_vgwPorts = ports;
	}

	@Override
	public void setVgws(List<VGW> vgws) 
	{
		_vgws = vgws;
	}

	@Override
	public void setVoip(Boolean voip)
	{
		_isVoip = voip;
	}
	
	@Override
	public void setVoipTickets(VoipTickets voipTickets) 
	{
		_voipTickets = voipTickets;
	}
	
}
