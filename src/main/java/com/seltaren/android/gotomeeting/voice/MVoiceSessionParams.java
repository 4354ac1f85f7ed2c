/*
 * Gathers a voice session's settings in plain public nested structs, then writes them as nested
 * TContainers when fillParams is called. fillParams writes a CommParams entry built from
 * vgwParams, then a ConferenceParams entry built from conferenceParams. ConferenceParams holds
 * participant info, whose tag depends on the user's role as read from two singletons, and a
 * VCBParams container holding the Codec list, the VCB address and the Options flags. Each helper
 * returns ErrorCode.CODE_2000 unconditionally, and fillParams ignores their results. Callers fill
 * the public fields first and call fillParams last, because it reads them only at that moment.
 */
package com.seltaren.android.gotomeeting.voice;

import com.seltaren.android.util.TContainer;

import java.util.ArrayList;
import java.util.Vector;

import unnamed.ErrorCode;
import unnamed.ErrorCodeBase;
import unnamed.MeetingInfoModelImpl;
import unnamed.SessionState;
import unnamed.SessionStateModel;

/**
 * Voice session parameters, written into a {@link TContainer} by {@link #fillParams(TContainer)}.
 */
public class MVoiceSessionParams {
    public static class VgwParams {
        public static class IpIspEntry {
            public String ip;
            public String isp;
        }

        public boolean disableUdp;
        public ArrayList<Integer> ports;
        public ArrayList<IpIspEntry> ipIspList;

        /**
         * The lists start empty, not null, so the loop and addAll in addVgwParams always have
         * something to walk. With both lists empty, one gateway entry is still written, with empty
         * ports and ipIspList.
         */
        public VgwParams() {
            ports = new ArrayList<Integer>();
            ipIspList = new ArrayList<IpIspEntry>();
        }
    }

    public static class CodecParams {
        public int payloadType;
        public int frameLength;
        public String name;
        public int bitrate;
        public int channels;
        public int samplingRate;
    }

    public static class VcbOptions {
        public boolean asUpdates;
        public boolean rtUpdates;
        public boolean dtx;
        public boolean recv;
        public boolean send;
        public String language;
    }

    public static class VcbParams {
        public int port;
        public String ipAddr;
        public ArrayList<CodecParams> codecs;
        public VcbOptions options;

        /**
         * Both are created here because addVcbParams and addCodecParams read codecs and options
         * without null checks.
         */
        public VcbParams() {
            codecs = new ArrayList<CodecParams>();
            options = new VcbOptions();
        }
    }

    public static class DialInfo {
        public String number;
        public String authToken;
        public String accessCode;
    }

    public static class ConferenceParams {
        public DialInfo dialInfo;
        public String sessionCorrelationKey;
        public String userId;
        public String authToken;
        public int audioKey;
        public VcbParams vcbParams;

        /**
         * Builds the nested objects up front, so addParticipantInfo and addVcbParams can read
         * dialInfo and vcbParams fields directly.
         */
        public ConferenceParams() {
            dialInfo = new DialInfo();
            vcbParams = new VcbParams();
        }
    }

    /**
     * Created by the constructor but public and reassignable; fillParams dereferences both of them
     * and their nested objects, so a null anywhere on that path throws NullPointerException.
     */
    public ConferenceParams conferenceParams;
    public VgwParams vgwParams;

    public MVoiceSessionParams() {
        conferenceParams = new ConferenceParams();
        vgwParams = new VgwParams();
    }

    /**
     * Builds CommParams as { vgwList: [ { ports, ipIspList } ], disableUdp }, so all ports and
     * IP/ISP pairs end up in one gateway entry. For example, ports [443, 80] with one pair gives a
     * vgwList of length 1 whose ipIspList has length 1.
     */
    private ErrorCodeBase addVgwParams(TContainer contRoot) {
        Vector<TContainer> vecIpIsp = new Vector<TContainer>();
        for (VgwParams.IpIspEntry ipIsp : vgwParams.ipIspList) {
            TContainer contIpIsp = new TContainer();
            contIpIsp.a("ip", ipIsp.ip);
            contIpIsp.a("isp", ipIsp.isp);
            vecIpIsp.add(contIpIsp);
        }

        // The ports are copied from the ArrayList into a Vector before storage, the same list type
        // used for every other list written into a container here.
        Vector<Integer> intVector = new Vector<Integer>();
        intVector.addAll(vgwParams.ports);

        TContainer contVgwEntry = new TContainer();
        contVgwEntry.a("ports", intVector);
        contVgwEntry.a("ipIspList", vecIpIsp);
        Vector<TContainer> vecVgwList = new Vector<TContainer>();
        vecVgwList.add(contVgwEntry);

        TContainer contCommParam = new TContainer();
        contCommParam.a("vgwList", vecVgwList);
        contCommParam.a("disableUdp", Boolean.valueOf(vgwParams.disableUdp));
        contRoot.a("CommParams", contCommParam);

        return ErrorCode.CODE_2000;
    }

    /**
     * Writes the ConferenceParams keys in this order: sessionCorrelationKey, the role-tagged
     * participant info, userId, authToken, audioKey, then VCBParams.
     */
    private ErrorCodeBase addConferenceParams(TContainer contRoot) {
        TContainer contConfParmas = new TContainer();
        contConfParmas.a("sessionCorrelationKey", conferenceParams.sessionCorrelationKey);
        addParticipantInfo(contConfParmas);
        contConfParmas.a("userId", conferenceParams.userId);
        // The token is wrapped in TContainer.Base64 instead of being stored as a plain string,
        // unlike userId; the dial-in token in addParticipantInfo is wrapped the same way.
        contConfParmas.a("authToken", new TContainer.Base64(conferenceParams.authToken));
        contConfParmas.a("audioKey", Integer.valueOf(conferenceParams.audioKey));
        addVcbParams(contConfParmas);

        contRoot.a("ConferenceParams", contConfParmas);

        return ErrorCode.CODE_2000;
    }

    /**
     * Writes a single PhoneInfo entry described as "Default" with the dial-in number, plus the
     * dial-in authToken and accessCode, under one of three role tags.
     */
    private ErrorCodeBase addParticipantInfo(TContainer contConfParams) {
        TContainer contPhoneInfo = new TContainer();
        contPhoneInfo.a("description", "Default");
        contPhoneInfo.a("number", conferenceParams.dialInfo.number);
        Vector<TContainer> vecPhoneInfo = new Vector<TContainer>();
        vecPhoneInfo.add(contPhoneInfo);

        TContainer contParticipant = new TContainer();
        contParticipant.a("PhoneInfo", vecPhoneInfo);
        contParticipant.a("authToken", new TContainer.Base64(conferenceParams.dialInfo.authToken));
        contParticipant.a("accessCode", conferenceParams.dialInfo.accessCode);

        // The participant info is stored under a tag that depends on the user's role
        String sParticipantDirection = "";
        // Listener status from the presenter session takes precedence. A listener gets
        // ListenerInfo even when SessionStateModel reports ORGANIZER; otherwise ORGANIZER gives
        // ModeratorInfo and any other role gives SpeakerInfo. Both singletons must be ready before
        // fillParams runs.
        if(MeetingInfoModelImpl.getInstance().getPresenterSession().isListener()) {
            sParticipantDirection = "ListenerInfo";
        } else {
            if(SessionStateModel.getInstance().getRole() == SessionState.SessionRole.ORGANIZER)
                sParticipantDirection = "ModeratorInfo";
            else
                sParticipantDirection = "SpeakerInfo";

        }
        contConfParams.a(sParticipantDirection, contParticipant);
        return ErrorCode.CODE_2000;
    }

    /**
     * VCBParams ends up holding three keys: Codec (written by addCodecParams), VCB with port and
     * ipAddr, and Options with five boolean flags and the language string.
     */
    private ErrorCodeBase addVcbParams(TContainer contConfParams) {
        TContainer contCodecParams = new TContainer();
        addCodecParams(contCodecParams);

        TContainer contVCB = new TContainer();
        contVCB.a("port", Integer.valueOf(conferenceParams.vcbParams.port));
        contVCB.a("ipAddr", conferenceParams.vcbParams.ipAddr);

        contCodecParams.a("VCB", contVCB);

        TContainer contVcbOptions = new TContainer();
        contVcbOptions.a("asUpdates", Boolean.valueOf(conferenceParams.vcbParams.options.asUpdates));
        contVcbOptions.a("rtUpdates", Boolean.valueOf(conferenceParams.vcbParams.options.rtUpdates));
        contVcbOptions.a("dtx", Boolean.valueOf(conferenceParams.vcbParams.options.dtx));
        contVcbOptions.a("recv", Boolean.valueOf(conferenceParams.vcbParams.options.recv));
        contVcbOptions.a("send", Boolean.valueOf(conferenceParams.vcbParams.options.send));
        contVcbOptions.a("language", conferenceParams.vcbParams.options.language);

        contCodecParams.a("Options", contVcbOptions);

        contConfParams.a("VCBParams", contCodecParams);
        return ErrorCode.CODE_2000;
    }

    /**
     * Writes one container per codec, in list order, under Codec. An empty codecs list still
     * writes Codec, as an empty vector.
     */
    private ErrorCodeBase addCodecParams(TContainer contAddCodecParams) {
        Vector<TContainer> vecCodecParams = new Vector<TContainer>();

        for (CodecParams params : conferenceParams.vcbParams.codecs) {
            TContainer contCodecParams = new TContainer();
            contCodecParams.a("payloadType", Integer.valueOf(params.payloadType));
            contCodecParams.a("frameLength", Integer.valueOf(params.frameLength));
            contCodecParams.a("name", params.name);
            contCodecParams.a("bitrate", Integer.valueOf(params.bitrate));
            contCodecParams.a("channels", Integer.valueOf(params.channels));
            contCodecParams.a("samplingRate", Integer.valueOf(params.samplingRate));
            vecCodecParams.add(contCodecParams);
        }

        contAddCodecParams.a("Codec", vecCodecParams);
        return ErrorCode.CODE_2000;
    }

    /**
     * Writes CommParams before ConferenceParams into the same container.
     */
    public ErrorCodeBase fillParams(TContainer contParams) {
        addVgwParams(contParams);
        addConferenceParams(contParams);
        return ErrorCode.CODE_2000;
    }
}
