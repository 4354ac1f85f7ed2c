/*
 * Holds the voice-session settings (speaker credentials, codec list, VCB address and options,
 * gateway ports and ip/isp pairs) as public fields and turns them into a nested TContainer tree
 * for the voice layer. Callers fill the fields, then call serialize, which writes the comm
 * parameters and then the conference parameters into the given container. The conference branch
 * calls the speaker-info and VCB helpers, and the VCB helper calls the codec helper. Most keys are
 * written twice, once capitalised and once camel-cased, with the same child container passed for
 * both.
 */
package com.seltaren.universal.helpers.voice;

import com.seltaren.universal.foundation.debugging.ECError;
import com.seltaren.universal.foundation.debugging.ECResult;
import com.seltaren.universal.models.IInSessionModel;
import com.seltaren.universal.models.InSessionModel;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.util.TContainer;

import java.util.ArrayList;
import java.util.Vector;

public class MVoiceSessionParams {
	public static class SpeakerInfo {
		public String phoneNumber;
		public String authToken;
		public String accessCode;
	}
	public static class Options {
		public boolean	asUpdates;
		public boolean	rtUpdates;
		public boolean	dtx;
		public boolean	recv;
		public boolean	send;
		public String	language;
	}
	public static class Codec {
		public int 		payloadType;
		public int 		frameLength;
		public String 	name;
		public int 		bitrate;
		public int 		channels;
		public int 		samplingRate;
	}
	/**
	 * The constructor creates the codec list and options up front, so the serializers can read
	 * them without null checks.
	 */
	public static class VCBParameters {
		public String ip;
		public int port;
		public ArrayList<Codec> codec;
		public Options options;
		
		public VCBParameters() {
			codec = new ArrayList<Codec>();
			options = new Options();
		}
	}
	public static class CommParameters {
		public static class IpIsp {
			public String ip;
			public String isp;
		}
		
		public boolean disableUdp;
		public ArrayList<Integer> ports;
		public ArrayList<IpIsp> vgwList;
		
		public CommParameters() {
			ports = new ArrayList<Integer>();
			vgwList = new ArrayList<IpIsp>();
		}
	}
	public static class ConferenceParameters {
		public SpeakerInfo speakerInfo;
		public String userId;
		public String authToken;
		public int audioKey;
		public String sessionCorrelationKey;
		public VCBParameters vcbParams;
		
		public ConferenceParameters() {
			speakerInfo = new SpeakerInfo();
			vcbParams = new VCBParameters();
		}
	}
	
	public ConferenceParameters conferenceParams;
	public CommParameters commParams;
	
	public MVoiceSessionParams() {
		conferenceParams = new ConferenceParameters();
		commParams = new CommParameters();
	}
	
	/**@category Serialization
	 * @{*/
	@SuppressWarnings("unchecked")
	private ECResult _serializeCodecs(TContainer codecsContainer) { 
		// Each codec becomes its own six-field container, in list order; an empty codec list still
		// writes an empty vector under both keys.
		Vector codecArray = new Vector();
		for (Codec codec : conferenceParams.vcbParams.codec) {
			TContainer container = new TContainer();
			container.set("payloadType", codec.payloadType);
			container.set("frameLength", codec.frameLength);
			container.set("name", codec.name);
			container.set("bitrate", codec.bitrate);
			container.set("channels", codec.channels);
			container.set("samplingRate", codec.samplingRate);
			codecArray.add(container);
		}
		codecsContainer.set("Codec", codecArray);
		codecsContainer.set("codecs", codecArray);

		return ECError.eNoError;
	}
	
	@SuppressWarnings("unchecked")
	private ECResult _serializeCommParameters(TContainer commParametersContainer) {		
		// Written under both key spellings.
		Vector ipIspArray = new Vector();
		for (CommParameters.IpIsp ipIsp : commParams.vgwList) {
			TContainer container = new TContainer();
			container.set("ip", ipIsp.ip);
			container.set("isp", ipIsp.isp);
			ipIspArray.add(container);
		}
		
		// Despite its name, vgwArray holds the port numbers. The ports and the ip/isp list go into
		// one gateway container, which is wrapped in a one-element vector.
		Vector vgwArray = new Vector();
		vgwArray.addAll(commParams.ports);
		TContainer vgwContainer = new TContainer();
		vgwContainer.set("ports", vgwArray);
		vgwContainer.set("ipIspList", ipIspArray);
		vgwContainer.set("ipIspPairs", ipIspArray);
		Vector vgwParams = new Vector();
		vgwParams.add(vgwContainer);
		TContainer commContainer = new TContainer();
		commContainer.set("vgwList", vgwParams);
		commContainer.set("disableUdp", commParams.disableUdp);
		commParametersContainer.set("CommParams", commContainer);
		// vgwParams is set on commContainer only after commContainer has already been passed under
		// CommParams.
		commContainer.set("vgwParams", vgwParams);
		commParametersContainer.set("commParams", commContainer);
		
		return ECError.eNoError;
	}

	@SuppressWarnings("unchecked")
	private ECResult _serializeConfParameters(TContainer parametersContainer) {
		TContainer container = new TContainer();
		container.set("sessionCorrelationKey", conferenceParams.sessionCorrelationKey);
		// Speaker info is written into this same conference container, so the role-dependent key
		// sits beside userId, authToken and audioKey.
		_serializeSpeakerInfo(container);
		container.set("userId", conferenceParams.userId);
		// Both auth tokens are wrapped in TContainer.Base64, while the user id and access code are
		// set as plain strings.
		container.set("authToken", new TContainer.Base64(conferenceParams.authToken));
		container.set("audioKey", conferenceParams.audioKey);

		_serializeVcbParams(container);
		
		parametersContainer.set("ConferenceParams", container);
		parametersContainer.set("conferenceParams", container);
		return ECError.eNoError;
	}
	
	@SuppressWarnings("unchecked")
	private ECResult _serializeSpeakerInfo(TContainer parametersContainer) {
		// Only one phone entry is sent, with the fixed description Default and the configured
		// number.
		TContainer phoneInfoContainer = new TContainer();
		phoneInfoContainer.set("description", "Default");
		phoneInfoContainer.set("number", conferenceParams.speakerInfo.phoneNumber);
		Vector phoneInfoArray = new Vector();
		phoneInfoArray.add(phoneInfoContainer);
	
		TContainer container = new TContainer();
		container.set("PhoneInfo", phoneInfoArray);
		container.set("authToken", new TContainer.Base64(conferenceParams.speakerInfo.authToken));
		container.set("accessCode", conferenceParams.speakerInfo.accessCode);
		
		// The key depends on the meeting type and the user's role; written under both spellings.
		if (MeetingModel.getInstance().isWebinar()) {
			// The webinar test comes first, so in a webinar every user, organizers included, is
			// sent as ListenerInfo. Otherwise the role from InSessionModel picks ModeratorInfo for
			// organizers and SpeakerInfo for everyone else.
			parametersContainer.set("ListenerInfo", container);
			parametersContainer.set("listenerInfo", container);
		} else if (InSessionModel.getInSessionModel().getUserRole() == IInSessionModel.UserRole.ORGANIZER){
			parametersContainer.set("ModeratorInfo", container);
			parametersContainer.set("moderatorInfo", container);
		} else {
			parametersContainer.set("SpeakerInfo", container);
			parametersContainer.set("speakerInfo", container);
		}

		return ECError.eNoError;
	}

	/**
	 * The parameter shadows the conferenceParams field, so field reads here go through
	 * this.conferenceParams; the argument is only the parent container being written to.
	 */
	private ECResult _serializeVcbParams(TContainer conferenceParams) {
		TContainer container = new TContainer();

		_serializeCodecs(container);

		TContainer vcb = new TContainer();
		vcb.set("port", this.conferenceParams.vcbParams.port);
		vcb.set("ipAddr", this.conferenceParams.vcbParams.ip);
		container.set("VCB", vcb);

		TContainer options = new TContainer();
		options.set("asUpdates", this.conferenceParams.vcbParams.options.asUpdates);
		options.set("rtUpdates", this.conferenceParams.vcbParams.options.rtUpdates);
		options.set("dtx", this.conferenceParams.vcbParams.options.dtx);
		options.set("recv", this.conferenceParams.vcbParams.options.recv);
		options.set("send", this.conferenceParams.vcbParams.options.send);
		options.set("language",this.conferenceParams.vcbParams.options.language);
		container.set("Options", options);

		// Written in two formats, under different keys.
		conferenceParams.set("VCBParams", container);
		container.set("vcbInfo", vcb);
		container.set("options", options);
		conferenceParams.set("vcbParams", container);

		return ECError.eNoError;
	}

	/**
	 * Comm parameters are written before conference parameters. The helpers' results are ignored,
	 * so serialize always returns eNoError.
	 */
	public ECResult serialize(TContainer tc)
	{
		_serializeCommParameters(tc);
		_serializeConfParameters(tc);
		return ECError.eNoError;
	}
	/**@category Serialization
	 * @}*/
}
