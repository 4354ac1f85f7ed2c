/*
 * Turns a meeting audio JSON reply into an AudioInfo and then derives the values the views use.
 * setAudioInfo reads two reply shapes. The audio type comes either from an "audioType" string or
 * from three boolean keys. Server, codec and ticket data come either nested under
 * "connectionParameters" and "voiceConferenceBridge" or as flat top-level keys, and later sections
 * overwrite what earlier ones set. It then builds the mode list, picks listener or moderator codes
 * and tickets by the isListener flag, and stores the result for getAudioInfo; any failure is
 * logged and reported as an IOException.
 */
package com.seltaren.android.gotomeeting.net.rest.meeting.audio;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.seltaren.universal.networking.rest.meeting.audio.*;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AudioSettings;
import unnamed.LocaleManager;
import unnamed.NetworkInformation;
import unnamed.Log2;

/**
 * Adapter converts lob object to object can be used by views, also sorts the audio info data
 */
public class AudioInfoDataAdapter
{
	/**
	 * Mode list reported for every meeting that is not private-only.
	 */
	private final String _supportedModes = "VoIP,PSTN,Private";
	/**
	 * Replaced on each setAudioInfo call. It is null until the first call, and it stays partly
	 * filled if a call fails after the object is created.
	 */
	private AudioSettings _audioInfo;
	
	/**
	 * Returns the audio info built by setAudioInfo.
	 * 
	 * @return AudioSettings audioinfo object 
     */
    public AudioSettings getAudioInfo() 
    {
		return _audioInfo;
    }
	
    /**
     * Function sets the audio info coming from web service to AudioInfo 
     * bean and gets it ready for ui renderers.
     * 
     * @param object
     * @param isListener
     * @throws IOException 
     */
	public void setAudioInfo(JSONObject object, boolean isListener) throws IOException 
	{
	    // Every JSON getter used here throws on a missing or mistyped key, and all such failures
	    // are caught at the end.
	    try
		{
		    // Read Headers
			_audioInfo = new AudioInfo();
			// A present audioType clears all three flags, then turns each on by substring match.
			// The match is case-sensitive, so "voip" and "private" must be lowercase, while PSTN
			// accepts "pstn" or "Pstn". Without audioType, the keys isVoip, isPstn and isPrivate
			// are all required, and a missing one aborts the parse.
			if  (object.has("audioType"))
			{
				String audioType = object.getString("audioType");
				_audioInfo.setVoip(false);
				_audioInfo.setPstn(false);
				_audioInfo.setPrivate(false);
				if (audioType.contains("voip"))
					_audioInfo.setVoip(true);
				if (audioType.contains("pstn"))
					_audioInfo.setPstn(true);
				if (audioType.contains("Pstn"))
					_audioInfo.setPstn(true);
				if (audioType.contains("private"))
					_audioInfo.setPrivate(true);
			}
			else
			{
				_audioInfo.setVoip(object.getBoolean("isVoip"));
				_audioInfo.setPstn(object.getBoolean("isPstn"));
				_audioInfo.setPrivate(object.getBoolean("isPrivate"));
			}
			// A lone "accessCode" fills only the moderator code and takes precedence over
			// "accessCodes". The object form accepts lowercase or uppercase role keys, trying
			// lowercase first.
			if (object.has("accessCode"))
			{
				AccessCodes accessCodes = new AccessCodes();
				accessCodes.setModerator(object.getString("accessCode"));
				_audioInfo.setAccessCodes(accessCodes);
			}
			else if (object.has("accessCodes"))
			{
				AccessCodes accessCodes = new AccessCodes();
				JSONObject innerObject = object.getJSONObject("accessCodes");
				if (innerObject.has("moderator"))
					accessCodes.setModerator(innerObject.getString("moderator"));
				else if (innerObject.has("MODERATOR"))
					accessCodes.setModerator(innerObject.getString("MODERATOR"));
				if (innerObject.has("speaker"))
					accessCodes.setSpeaker(innerObject.getString("speaker"));
				else if (innerObject.has("SPEAKER"))
					accessCodes.setSpeaker(innerObject.getString("SPEAKER"));
				if (innerObject.has("listener"))
					accessCodes.setListener(innerObject.getString("listener"));
				else if (innerObject.has("LISTENER"))
					accessCodes.setListener(innerObject.getString("LISTENER"));
				_audioInfo.setAccessCodes(accessCodes);
			}
			if (object.has("phoneNumbers"))
			{
				JSONArray phoneNumbers = object.getJSONArray("phoneNumbers");
				List<PhoneNumber> numbers = new ArrayList<PhoneNumber>(phoneNumbers.length());
				for (int i = 0, iCount = phoneNumbers.length(); i < iCount; i++)
				{
					// The keys country and tollFree are required, and displayNumber is preferred
					// over number.
					JSONObject next = phoneNumbers.getJSONObject(i);
					PhoneNumber phoneNumber = new PhoneNumber();
					phoneNumber.setCountry(next.getString("country"));
					phoneNumber.setTollFree(next.getBoolean("tollFree"));
					if (next.has("displayNumber"))
						phoneNumber.setNumber(next.getString("displayNumber"));
					else
					    phoneNumber.setNumber(next.getString("number"));
					// Removes every " (0)" from the number, so "+44 (0) 20" becomes "+44 20".
					if (phoneNumber.getNumber().contains(" (0)"))
					{
						phoneNumber.setNumber(phoneNumber.getNumber().replace(" (0)", ""));
					}
					String currentCountry = phoneNumber.getCountry();
					// Compares against the raw country value from the reply, ignoring case. This
					// must run before the country is replaced by its LocaleManager name below.
					if (NetworkInformation.getInstance().getDisplayName().equalsIgnoreCase(currentCountry))
					{
						phoneNumber.setDefault();
					}
					
					// When LocaleManager returns an empty or null name, the reply's country is
					// kept and an error is logged.
					String englishCountry = LocaleManager.getCountryName(currentCountry);
					if (!TextUtils.isEmpty(englishCountry) )
					{
						phoneNumber.setCountry(englishCountry);
					}
					else
					{
						Log2.error("Unable to convert the country name for country code :" + currentCountry);
					}
					numbers.add(phoneNumber);
				}
				// Sorted by PhoneNumber's own natural ordering, after the default flag and the
				// country names are set.
				Collections.sort(numbers);
				_audioInfo.setPhoneNumbers(numbers);
			}
			// Defaults to 0. A pin in connectionParameters, and then a top-level audioPin, can
			// overwrite it.
			_audioInfo.setAudioPin(new Integer(0));
			if (object.has("connectionParameters"))
			{
				JSONObject connectionParameters = object.getJSONObject("connectionParameters");
				// audioPin is required once connectionParameters is present.
				_audioInfo.setAudioPin((connectionParameters.getInt("audioPin")));
				VoipTickets voipTickets = new VoipTickets();
				// A single voipTicket fills only the moderator ticket. A top-level voipTickets
				// object later replaces the whole VoipTickets.
				if (connectionParameters.has("voipTicket"))
				{
					voipTickets.setModeratorBase64(connectionParameters.getString("voipTicket")); 
					_audioInfo.setVoipTickets(voipTickets);
				}
				if (connectionParameters.has("itfBillingId"))
				{
					_audioInfo.setItfBillingId(connectionParameters.getString("itfBillingId"));
				}
				if (connectionParameters.has("voiceConferenceBridge"))
				{
					JSONObject voiceConferenceBridge = connectionParameters.getJSONObject("voiceConferenceBridge");
					// All three bridge flags are required when voiceConferenceBridge is present.
					_audioInfo.setAsUpdates(voiceConferenceBridge.getBoolean("activeSpeakerUpdates"));
					_audioInfo.setRtUpdates(voiceConferenceBridge.getBoolean("realTimeUpdates"));
					_audioInfo.setDtx(voiceConferenceBridge.getBoolean("discontinuousTransmission"));
					
					if (voiceConferenceBridge.has("codecs"))
					{
						JSONArray codecs = voiceConferenceBridge.getJSONArray("codecs");
						List<Codec> codecArray = new ArrayList<Codec>(codecs.length());
						for (int i = 0, iCount = codecs.length(); i < iCount; i++)
						{
							JSONObject source = codecs.getJSONObject(i);
							Codec targetCodec = new Codec();
							targetCodec.setBitrate(source.getInt("bitrate"));
							targetCodec.setChannels(source.getInt("channels"));
							targetCodec.setFrameLength(source.getInt("frameLength"));
							targetCodec.setName(source.getString("name"));
							targetCodec.setPayloadType(source.getInt("payloadType"));
							targetCodec.setSamplingRate(source.getInt("samplingRate"));
							codecArray.add(targetCodec);
						}
						_audioInfo.setCodecs(codecArray);
					}
					if (voiceConferenceBridge.has("frontEndProcessors"))
					{
						JSONArray frontEndProcessors = voiceConferenceBridge.getJSONArray("frontEndProcessors");
						Integer fepPort = null;
						List<String> fepIps = new ArrayList<String>(frontEndProcessors.length());
						for (int i = 0, iCount = frontEndProcessors.length(); i < iCount; i++)
						{
							JSONObject next = (JSONObject) frontEndProcessors.get(i);
							fepIps.add(next.getString("ipAddress"));
							JSONArray ports = next.getJSONArray("ports");
							// Reads the first port of each processor, so the value kept is that of
							// the last processor. The cast needs that element to be an Integer.
							fepPort = (Integer) ports.get(0);
						}
						_audioInfo.setFepPort(fepPort);
						_audioInfo.setFepIps(fepIps);
					}
				}
			}
			
			if  (object.has("voipTickets"))
			{
				VoipTickets voipTickets = new VoipTickets();
				JSONObject voipObject = object.getJSONObject("voipTickets");
				if (voipObject.has("moderator"))
					voipTickets.setModeratorBase64(voipObject.getString("moderator"));
				else if (voipObject.has("MODERATOR"))
					voipTickets.setModeratorBase64(voipObject.getString("MODERATOR"));
				if (voipObject.has("speaker"))
					voipTickets.setSpeakerBase64(voipObject.getString("speaker"));
				else if (voipObject.has("SPEAKER"))
					voipTickets.setSpeakerBase64(voipObject.getString("SPEAKER"));
				if (voipObject.has("listener"))
					voipTickets.setListenerBase64(voipObject.getString("listener"));
				else if (voipObject.has("LISTENER"))
					voipTickets.setListenerBase64(voipObject.getString("LISTENER"));
				_audioInfo.setVoipTickets(voipTickets);
			}
	
			// Process header data from media information
			if (object.has("fepPort"))
			{
				_audioInfo.setFepPort(object.getInt("fepPort"));
			}
			if (object.has("dtx"))
			{
				_audioInfo.setDtx(object.getBoolean("dtx"));
			}
			if (object.has("asUpdates"))
				_audioInfo.setAsUpdates(object.getBoolean("asUpdates"));
			if (object.has("rtUpdates"))
				_audioInfo.setRtUpdates(object.getBoolean("rtUpdates"));
			if (object.has("disableUdp"))
				_audioInfo.setDisableUdp(object.getBoolean("disableUdp"));
			if (object.has("itfBillingId"))
				_audioInfo.setItfBillingId(object.getString("itfBillingId"));
			if (object.has("audioPin"))
				_audioInfo.setAudioPin(object.getInt("audioPin"));
			
			// Same shape as the access codes: a lone privateMessage fills only the moderator
			// message and takes precedence over the privateMessages object.
			if (object.has("privateMessage"))
			{
				PrivateMessages privateMessages = new PrivateMessages();
				privateMessages.setModerator(object.getString("privateMessage"));
				_audioInfo.setPrivateMessages(privateMessages);
			}
			else if (object.has("privateMessages"))
			{
				PrivateMessages privateMessages = new PrivateMessages();
				JSONObject innerObject = object.getJSONObject("privateMessages");
				if (innerObject.has("moderator"))
					privateMessages.setModerator(innerObject.getString("moderator"));
				else if (innerObject.has("MODERATOR"))
					privateMessages.setModerator(innerObject.getString("MODERATOR"));
				if (innerObject.has("speaker"))
					privateMessages.setSpeaker(innerObject.getString("speaker"));
				else if (innerObject.has("SPEAKER"))
					privateMessages.setSpeaker(innerObject.getString("SPEAKER"));
				if (innerObject.has("listener"))
					privateMessages.setListener(innerObject.getString("listener"));
				else if (innerObject.has("LISTENER"))
					privateMessages.setListener(innerObject.getString("LISTENER"));
				_audioInfo.setPrivateMessages(privateMessages);
			}
			
			
			// Process the meeting media information
			if (object.has("voiceGateway"))
			{
				JSONObject voiceGateway = object.getJSONObject("voiceGateway");
				// disableUdp is the inverse of udpEnabled. It is read after the top-level
				// disableUdp key, so this value wins.
				_audioInfo.setDisableUdp(!voiceGateway.getBoolean("udpEnabled"));
				JSONArray servers = voiceGateway.getJSONArray("servers");
				List<VGW> vgwArray = new ArrayList<VGW>(servers.length());
				for (int i = 0, iCount = servers.length(); i < iCount; i++)
				{
					JSONObject next = servers.getJSONObject(i);
					VGW vgw = new VGW();
					vgw.setIp(next.getString("ipAddress"));
					vgw.setName(next.getString("name"));
					JSONArray vgwPorts = next.getJSONArray("ports");
					List<Integer> portsArray = new ArrayList<Integer>(vgwPorts.length());
					for (int vPort = 0, vCount = vgwPorts.length(); vPort < vCount; vPort++)
					{
						portsArray.add(vgwPorts.getInt(vPort));
					}
					// VGW objects carry only the IP and name. The port list is stored on AudioInfo
					// itself and is set once per server.
					_audioInfo.setVgwPorts(portsArray);
					vgwArray.add(vgw);
				}
				_audioInfo.setVgws(vgwArray);
			}
			
			// Top-level codecs, fepIps, vgwPorts and vgws replace any list set from
			// connectionParameters or voiceGateway above. The flat vgws form reads the address
			// from "ip" rather than "ipAddress".
			if (object.has("codecs"))
			{
				JSONArray jsonArray = object.getJSONArray("codecs");
				List<Codec> codecArray = new ArrayList<Codec>(jsonArray.length());
				for (int i = 0, c = jsonArray.length(); i < c; i++)
				{
					JSONObject source = jsonArray.getJSONObject(i);
					Codec targetCodec = new Codec();
					targetCodec.setBitrate(source.getInt("bitrate"));
					targetCodec.setChannels(source.getInt("channels"));
					targetCodec.setFrameLength(source.getInt("frameLength"));
					targetCodec.setName(source.getString("name"));
					targetCodec.setPayloadType(source.getInt("payloadType"));
					targetCodec.setSamplingRate(source.getInt("samplingRate"));
					codecArray.add(targetCodec);
				}
				_audioInfo.setCodecs(codecArray);
			}
			if (object.has("fepIps"))
			{
				JSONArray jsonArray = object.getJSONArray("fepIps");
				List<String> arrayList = new ArrayList<String>(jsonArray.length());
				for (int i = 0, c = jsonArray.length(); i < c; i++)
				{
					arrayList.add(jsonArray.getString(i));
				}
				_audioInfo.setFepIps(arrayList);
			}
			if  (object.has("vgwPorts"))
			{
				JSONArray vgwPorts = object.getJSONArray("vgwPorts");
				List<Integer> portsArray = new ArrayList<Integer>(vgwPorts.length());
				for (int vPort = 0, vCount = vgwPorts.length(); vPort < vCount; vPort++)
				{
					portsArray.add(vgwPorts.getInt(vPort));
				}
				_audioInfo.setVgwPorts(portsArray);
			}		
			if (object.has("vgws"))
			{
				JSONArray servers = object.getJSONArray("vgws");
				List<VGW> vgwArray = new ArrayList<VGW>(servers.length());
				for (int i = 0, iCount = servers.length(); i < iCount; i++)
				{
					JSONObject next = servers.getJSONObject(i);
					VGW vgw = new VGW();
					vgw.setIp(next.getString("ip"));
					vgw.setName(next.getString("name"));
					vgwArray.add(vgw);
				}
				_audioInfo.setVgws(vgwArray);
			}

			String initialMode;
			String access_code = "";
			String speakerAuthToken = "";
			String private_msg = "";
			
			StringBuffer modes = new StringBuffer("");

			initialMode = "";

			// Each present mode appends to the list and overwrites initialMode, so VoIP beats PSTN
			// and PSTN beats Private; PSTN plus VoIP then becomes Hybrid. For example, private and
			// pstn alone give modes "Private,PSTN" and initialMode "PSTN", and no flags give ""
			// for both.
			if  (_audioInfo.isPrivate())
			{
				modes.append("Private");
				initialMode = "Private";
			}

			if  (_audioInfo.isPstn())
			{
				if  (modes.length() > 0)
					modes.append(",");
				modes.append("PSTN");
				initialMode = "PSTN";
			}

			if  (_audioInfo.isVoip())
			{
				if  (modes.length() > 0)
					modes.append(",");
				modes.append("VoIP");
				initialMode = "VoIP";
			}

			if  (_audioInfo.isHybrid())
				initialMode = "Hybrid";

			// Listeners get the listener message and code, and every other role gets the moderator
			// ones. A missing object or entry becomes an empty string, and the speaker entries are
			// not read here.
			if  (isListener)
			{  
				private_msg = (_audioInfo.getPrivateMessages() == null || _audioInfo.getPrivateMessages().getListener() == null ? "" : _audioInfo.getPrivateMessages().getListener());
				access_code = (_audioInfo.getAccessCodes() == null || _audioInfo.getAccessCodes().getListener() == null ? "" : _audioInfo.getAccessCodes().getListener());
			}
			else
			{
				private_msg = (_audioInfo.getPrivateMessages() == null || _audioInfo.getPrivateMessages().getModerator() == null ? "" : _audioInfo.getPrivateMessages().getModerator());
				access_code = (_audioInfo.getAccessCodes() == null || _audioInfo.getAccessCodes().getModerator() == null ? "" : _audioInfo.getAccessCodes().getModerator());
			}

			// Only a private-only meeting reports its own list. Any other combination, including
			// no flags at all, reports the full _supportedModes constant.
			if  (modes.toString().compareToIgnoreCase("Private") == 0) // exclusive private conference
				_audioInfo.setSupportedModes(modes.toString());
			else
				_audioInfo.setSupportedModes(_supportedModes);

			_audioInfo.setInitialMode(initialMode);

			// The private message is trimmed, while the access code is stored as it is.
			_audioInfo.setPrivateMessage(private_msg.trim());
			_audioInfo.setAccessCode(access_code);

			// The bridge port mirrors the front-end port, which may be null. The bridge IP is the
			// first front-end IP; an empty fepIps list makes get(0) throw, and the catch reports
			// that as an IOException.
			_audioInfo.setVCBPort(_audioInfo.getFepPort());
			if (_audioInfo.getFepIps() != null)
				_audioInfo.setVCBIP(_audioInfo.getFepIps().get(0));

			// The ticket follows the same role rule: the listener ticket for listeners, the
			// moderator ticket otherwise, and empty when missing.
			if  (isListener)
			{
				if (_audioInfo.getVoipTickets() != null && _audioInfo.getVoipTickets().getListenerBase64() != null)
					speakerAuthToken = _audioInfo.getVoipTickets().getListenerBase64();
			}
			else
			{
				if (_audioInfo.getVoipTickets() != null && _audioInfo.getVoipTickets().getModeratorBase64() != null)
					speakerAuthToken = _audioInfo.getVoipTickets().getModeratorBase64();
			}
			_audioInfo.setSpeakerAuthToken(speakerAuthToken);
		}
		catch(Exception exception)
		{
			// Logs the original exception, then throws a new IOException. _audioInfo keeps
			// whatever was set before the failure.
			Log2.error("Could not construct AudioInfo object", exception);
			throw new IOException("Could not construct Domain objects");
		}
	}
}
