/*
 * Defines the audio configuration of a session: dial-in phone numbers, access codes and PIN, VoIP
 * tickets, codecs, gateway and bridge addresses and ports, and flags for PSTN, VoIP, private audio
 * and update channels. Most properties come as a getter and setter pair.
 */
package unnamed;

import com.seltaren.universal.networking.rest.meeting.audio.AccessCodes;
import com.seltaren.universal.networking.rest.meeting.audio.Codec;
import com.seltaren.universal.networking.rest.meeting.audio.PhoneNumber;
import com.seltaren.universal.networking.rest.meeting.audio.PrivateMessages;
import com.seltaren.universal.networking.rest.meeting.audio.VGW;
import com.seltaren.universal.networking.rest.meeting.audio.VoipTickets;

import java.util.List;

public interface AudioSettings {
	Boolean getAsUpdates();

	void setAsUpdates(Boolean asUpdates);

	Integer getFepPort();

	void setFepPort(Integer fepport);

	List<String> getFepIps();

	void setFepIps(List<String> fepIps);

	String getAccessCode();

	void setAccessCode(String accessCode);

	Integer getAudioPin();

	void setAudioPin(Integer audioPin);

	Boolean getRtUpdates();

	void setRtUpdates(Boolean rtUpdates);

	List<PhoneNumber> getPhoneNumbers();

	void setPhoneNumbers(List<PhoneNumber> phoneNumbers);

	/**
	 * Flag getters mix boxed returns such as getAsUpdates, which can be null, with primitive ones
	 * such as isPstn, which cannot, while every flag setter here takes a Boolean.
	 */
	boolean isPstn();

	void setPstn(Boolean pstn);

	boolean isVoip();

	/**
	 * isHybrid has no setter in this interface, so its value is left to the implementing class.
	 */
	boolean isHybrid();

	void setVoip(Boolean voip);

	Boolean getDtx();

	void setDtx(Boolean dtx);

	String getVCBIP();

	void setVCBIP(String vCBIP);

	VoipTickets getVoipTickets();

	void setVoipTickets(VoipTickets voipTickets);

	Integer getVCBPort();

	void setVCBPort(Integer vCBPort);

	List<VGW> getVgws();

	void setVgws(List<VGW> vgws);

	/**
	 * The single private message and the PrivateMessages container are separate, independent
	 * properties here.
	 */
	String getPrivateMessage();

	void setPrivateMessage(String privateMessage);

	PrivateMessages getPrivateMessages();

	void setPrivateMessages(PrivateMessages privateMessages);

	boolean isPrivate();

	void setPrivate(Boolean privateAudio);

	List<Codec> getCodecs();

	void setCodecs(List<Codec> codecs);

	String getSpeakerAuthToken();

	void setSpeakerAuthToken(String speakerAuthToken);

	String getInitialMode();

	void setInitialMode(String initialMode);

	List<Integer> getVgwPorts();

	void setVgwPorts(List<Integer> vgwPorts);

	Boolean isDisableUdp();

	void setDisableUdp(Boolean disableUdp);

	String getSessionCorrelationKey();

	void setSessionCorrelationKey(String sessionCorrelationKey);

	String getItfBillingId();

	void setItfBillingId(String itfBillingId);

	String getSupportedModes();

	void setSupportedModes(String supportedModes);

	AccessCodes getAccessCodes();

	void setAccessCodes(AccessCodes accessCodes);
}
