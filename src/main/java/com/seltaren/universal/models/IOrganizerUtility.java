/*
 * Pairs each key name used in the V1 data format with its V2 counterpart as String constants, and
 * declares one abstract method, promoteToOrganizer, that any implementing class must supply. Most
 * pairs have the same spelling in both versions. The pairs that differ are mostly the section
 * names: V1 writes them with a leading capital, and V2 uses lower camel case or a different word
 * altogether. Because the keys are matched by exact spelling, code reading either format must use
 * the constant for that version.
 */
package com.seltaren.universal.models;

/**
 * Key names used by the V1 and V2 data formats
 */
public interface IOrganizerUtility {

	/**
	 * V1 and V2 both use "ip" here. Keeping separate constants lets each format's reader refer
	 * only to its own set, even where the spellings match.
	 */
	public static final String IP_V1 = "ip";
	public static final String IP_V2 = "ip";
	public static final String CODEC_FRAME_LENGTH_V1 = "frameLength";
	public static final String ACCESS_CODE_V1 = "accessCode";
	public static final String USER_ID_V1 = "userId";
	public static final String DESCRIPTION_V1 = "description";
	public static final String PRIVATE_MESSAGE_V1 = "privateMessage";
	public static final String ACCESS_CODE_V2 = "accessCode";
	public static final String DESCRIPTION_V2 = "description";
	public static final String PRIVATE_MESSAGE_V2 = "privateMessage";
	public static final String CODEC_FRAME_LENGTH_V2 = "frameLength";
	/**
	 * The same "authToken" string also backs SESSION_AUTH_TOKEN_V1 and SPEAKER_AUTH_TOKEN_V1, so a
	 * lookup by this string cannot tell these tokens apart except by which enclosing object it is
	 * applied to.
	 */
	public static final String SPEAKER_AUTH_TOKEN_V2 = "authToken";

	public static final String CODEC_NAME_V1 = "name";
	public static final String AUDIO_KEY_V1 = "audioKey";
	public static final String CODEC_SAMPLING_RATE_V1 = "samplingRate";
	public static final String CODEC_PAYLOAD_TYPE_V1 = "payloadType";
	public static final String CODEC_BITRATE_V1 = "bitrate";
	public static final String CODEC_CHANNELS_V1 = "channels";
	public static final String NUMBER_V1 = "number";
	public static final String ISP_V1 = "isp";

	public static final String SESSION_AUTH_TOKEN_V1 = "authToken";
	public static final String SESSION_CORRELATION_KEY_V1 = "sessionCorrelationKey";
	public static final String CODEC_NAME_V2 = "name";
	public static final String CODEC_SAMPLING_RATE_V2 = "samplingRate";
	public static final String CODEC_PAYLOAD_TYPE_V2 = "payloadType";
	public static final String CODEC_BITRATE_V2 = "bitrate";
	public static final String CODEC_CHANNELS_V2 = "channels";
	public static final String NUMBER_V2 = "number";
	public static final String ISP_V2 = "isp";
	public static final String AUDIO_KEY_V2 = "audioKey";
	public static final String SPEAKER_AUTH_TOKEN_V1 = "authToken";

	/**
	 * The VCB address key is "ipAddr", not the "ip" used by IP_V1 and IP_V2.
	 */
	public static final String VCB_IP_V1 = "ipAddr";
	public static final String VCB_IP_V2 = "ipAddr";

	public static final String VCB_PORT_V1 = "port";
	public static final String VCB_PORT_V2 = "port";
	public static final String PORTS_V2 = "ports";
	/**
	 * The codec key changes from "Codec" in V1 to "codecs" in V2.
	 */
	public static final String CODEC_V1 = "Codec";
	public static final String CODEC_V2 = "codecs";
	public static final String VCB_V1 = "VCB";
	/**
	 * The VCB section is "VCB" in V1 but "vcbInfo" in V2, which is a different word and not only a
	 * case change.
	 */
	public static final String VCB_V2 = "vcbInfo";
	public static final String RT_UPDATES_V1 = "rtUpdates";
	public static final String RT_UPDATES_V2 = "rtUpdates";
	public static final String DISABLE_UDP_V1 = "disableUdp";
	public static final String DISABLE_UDP_V2 = "disableUdp";
	public static final String SUPPORTED_MODES_V1 = "supportedModes";
	public static final String SUPPORTED_MODES_V2 = "supportedModes";

	/**
	 * These two differ only in the case of the first letter, which still matters for a
	 * case-sensitive key lookup.
	 */
	public static final String AUDIO_PARAMS_V1 = "AudioParameters";
	public static final String AUDIO_PARAMS_V2 = "audioParameters";
	public static final String PORTS_V1 = "ports";
	public static final String INITIAL_MODE_V1 = "initialMode";
	public static final String INITIAL_MODE_V2 = "initialMode";
	public static final String DTX_V1 = "dtx";
	public static final String DTX_V2 = "dtx";
	public static final String AS_UPDATES_V1 = "asUpdates";
	public static final String AS_UPDATES_V2 = "asUpdates";
	public static final String VGW_LIST_V1 = "vgwList";
	/**
	 * Both the gateway list and the IP/ISP list are renamed in V2: "vgwList" becomes "vgwParams"
	 * and "ipIspList" becomes "ipIspPairs".
	 */
	public static final String VGW_LIST_V2 = "vgwParams";
	public static final String IP_ISP_LIST_V1 = "ipIspList";
	public static final String IP_ISP_LIST_V2 = "ipIspPairs";	

	/**
	 * V1 section names start with a capital letter, while the V2 names below start in lower case.
	 */
	public static final String CONFERENCE_PARAMS_V1 = "ConferenceParams";
	public static final String COMM_PARAMS_V1 = "CommParams";
	public static final String MODERATOR_INFO_V1 = "ModeratorInfo";
	public static final String OPTIONS_V1 = "Options";
	public static final String PHONE_INFO_V1 = "PhoneInfo";
	public static final String VCB_PARAMS_V1 = "VCBParams";

	public static final String VCB_PARAMS_V2 = "vcbParams";
	public static final String CONFERENCE_PARAMS_V2 = "conferenceParams";
	public static final String COMM_PARAMS_V2 = "commParams";
	public static final String MODERATOR_INFO_V2 = "moderatorInfo";
	public static final String OPTIONS_V2 = "options";
	/**
	 * PHONE_INFO_V2 keeps the capitalized "PhoneInfo" spelling from V1, unlike the other V2
	 * section names in this group.
	 */
	public static final String PHONE_INFO_V2 = "PhoneInfo";
	
	/**
	 * This is the only abstract member of the interface. The implementing class decides how the
	 * given participant id is promoted and what the boolean result reports.
	 */
	public boolean promoteToOrganizer(int participantId);
	
}
