/*
 * Carries a meeting's audio settings between the shared MeetingInfoModelImpl model and RMP chat
 * messages made of XmlStruct trees. promoteParticipant sends a type-0 message. Its value holds the
 * delegation token under "DT" and, unless the initial mode is Private, the audio parameters built
 * from AudioSettings. onMessage handles such a message on arrival: it stores the token and writes
 * the parameters back into AudioSettings and ConferenceInfo. The organizer's native build version
 * picks one of two layouts: version 1 uses capitalized keys and carries gateway data, and version
 * 2 uses lowercase keys and sends an empty gateway set. Building and applying must use the same
 * version for the keys to line up.
 */
package unnamed;

import com.seltaren.universal.networking.rest.meeting.audio.Codec;
import com.seltaren.universal.networking.rest.meeting.audio.PhoneNumber;
import com.seltaren.universal.networking.rest.meeting.audio.VGW;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioParamsManager implements IdMatcher, ChatService.ChatListener
{
    private final String protocolName = "RMP";
    /**
     * The ChatManager singleton serves both directions: it delivers incoming messages to onMessage
     * and sends the promotion message in promoteParticipant.
     */
    private ChatService messenger = ChatManager.getInstance();

    public AudioParamsManager()
    {
        // Registration happens on construction, so onMessage is called from then on; without it no
        // incoming audio parameters would be applied.
        messenger.addListener(this);
    }

    // organizers from build 953 on use the second audio parameter format
    private int audioParamsVersion()
    {
        // Example: an organizer build of 952 gives 1 and 953 gives 2. Only these two values can
        // come back, and both the build path and the apply path branch on this result.
        return MeetingInfoModelImpl.getInstance().getOrganizerInfo().getNativeBuildVersion() < 953 ? 1 : 2;
    }

    /**
     * Reads a struct whose AudioParameters child holds CommParams and ConferenceParams, and writes
     * each value into the shared AudioSettings plus two ConferenceInfo fields. Gateways and codecs
     * sit in their own try blocks, so a failure there is logged and the rest still applies. A
     * failure anywhere else ends the method and reaches the caller.
     */
    private void applyAudioParamsV1(XmlStruct audioParams)
    {
        AudioSettings audioSettings = MeetingInfoModelImpl.getInstance().getAudioSettings();
        ConferenceInfo conferenceInfo = MeetingInfoModelImpl.getInstance().getConferenceInfo();
        XmlStruct root = audioParams.getStruct("AudioParameters");
        XmlStruct commParams, conferenceParams, moderatorInfo, vcbParams, options, vcb;
        Set<XmlStruct> codecSet;
        List<VGW> sVgwList = new ArrayList<VGW>();
        List<Integer> iPorts = new ArrayList<Integer>();
        Set<XmlStruct> vgwList = root.getStruct("CommParams").getStructSet("vgwList");
        try
        {
            Set<XmlStruct> ipIspList;
            IntSet ports;
            // Flattens every vgwList entry into two lists: one VGW per ipIspList item, and every
            // port of the entry. Example: an entry with 2 addresses and ports {5060}, then one
            // with 1 address and ports {5061, 5062}, gives 3 VGWs and 3 ports. Which port came
            // from which entry is not kept.
            for (XmlStruct vgwIntStruct : vgwList)
            {
                ipIspList = vgwIntStruct.getStructSet("ipIspList");
                ports = vgwIntStruct.getIntegerSet("ports");
                for (XmlStruct ipIspStruct : ipIspList)
                {
                    VGW tmpVgw = new VGW();
                    tmpVgw.setIp(ipIspStruct.getString("ip"));
                    tmpVgw.setName(ipIspStruct.getString("isp"));
                    sVgwList.add(tmpVgw);
                }
                IntSet.IntIterator i = ports.iterator();
                while (i.hasNext())
                {
                    iPorts.add(i.next());
                }
            }
            // Both setters run only after the whole loop succeeds, so a failure part way leaves
            // the earlier gateway settings in place.
            audioSettings.setVgws(sVgwList);
            audioSettings.setVgwPorts(iPorts);
        }
        catch (Exception e)
        {
            Log2.error("Error constructing vgwList JSON Array", e);
        }
        commParams = root.getStruct("CommParams");
        audioSettings.setDisableUdp(commParams.getBoolean("disableUdp"));
        vgwList = commParams.getStructSet("vgwList");

        conferenceParams = root.getStruct("ConferenceParams");
        moderatorInfo = conferenceParams.getStruct("ModeratorInfo");
        audioSettings.setAccessCode(moderatorInfo.getString("accessCode"));
        // The speaker token is read with getBase64, matching the setBase64 under the same key in
        // the build methods.
        audioSettings.setSpeakerAuthToken(moderatorInfo.getBase64("authToken"));

        vcbParams = conferenceParams.getStruct("VCBParams");
        List<Codec> codecs = new ArrayList<Codec>();
        codecSet = vcbParams.getStructSet("Codec");
        // If one codec fails, the codecs read before it are still stored below, since setCodecs
        // sits outside the try.
        try
        {
            for (XmlStruct codecStruct : codecSet)
            {
                codecs.add(toCodec(codecStruct));
            }
        }
        catch (Exception e)
        {
            Log2.error("Error constructing codec JSON array", e);
        }
        audioSettings.setCodecs(codecs);

        options = vcbParams.getStruct("Options");
        audioSettings.setAsUpdates(options.getBoolean("asUpdates"));
        audioSettings.setDtx(options.getBoolean("dtx"));
        audioSettings.setRtUpdates(options.getBoolean("rtUpdates"));

        // The VCB address and port come from the VCB child of VCBParams, which buildAudioParamsV1
        // writes under the same keys.
        vcb = vcbParams.getStruct("VCB");
        audioSettings.setVCBIP(vcb.getString("ipAddr"));
        audioSettings.setVCBPort(vcb.getInt("port"));

        audioSettings.setAudioPin(conferenceParams.getInt("audioKey"));
        conferenceInfo.setTimezone(conferenceParams.getBase64("authToken"));
        audioSettings.setInitialMode(conferenceParams.getString("initialMode"));
        audioSettings.setPrivateMessage(conferenceParams.getString("privateMessage"));
        // The session correlation key exists only in this layout; version 2 neither reads nor
        // sends it.
        audioSettings.setSessionCorrelationKey(conferenceParams.getString("sessionCorrelationKey"));
        audioSettings.setSupportedModes(conferenceParams.getString("supportedModes"));
        conferenceInfo.setEmail(conferenceParams.getString("userId"));
    }

    /**
     * Returns only the inner parameter tree. promoteParticipant wraps it under the tag for the
     * same version, AudioParameters or audioParameters, which is the key the apply methods read.
     */
    private XmlStruct buildAudioParams()
    {
        XmlStruct ret = null;
        int version = audioParamsVersion();
        if(version == 1)
        {
            ret = buildAudioParamsV1();
        }
        else if(version == 2)
        {
            ret = buildAudioParamsV2();
        }
        else
        {
            throw new RuntimeException("Audio parameter version is an unexpected value. (Value=" + version + ")");
        }
        return ret;
    }

    /**
     * Version-2 counterpart of applyAudioParamsV1, using lowercase keys. It reads no gateway list,
     * session correlation key, time zone or user id, so those settings keep whatever values they
     * had.
     */
    private void applyAudioParamsV2(XmlStruct audioParams)
    {
        AudioSettings audioSettings = MeetingInfoModelImpl.getInstance().getAudioSettings();
        XmlStruct root = audioParams.getStruct("audioParameters");

        XmlStruct commParams = root.getStruct("commParams");
        audioSettings.setDisableUdp(commParams.getBoolean("disableUdp"));

        XmlStruct conferenceParams = root.getStruct("conferenceParams");

        XmlStruct moderatorInfo = conferenceParams.getStruct("moderatorInfo");
        MeetingInfoModelImpl.getInstance().getAudioSettings().setAccessCode(moderatorInfo.getString("accessCode"));
        audioSettings.setSpeakerAuthToken(moderatorInfo.getBase64("authToken"));


        XmlStruct vcbParams = conferenceParams.getStruct("vcbParams");
        Set<XmlStruct> codecSet = vcbParams.getStructSet("codecs");
        JSONArray codecJsonArray = new JSONArray();
        List<Codec> codecs = new ArrayList<Codec>();
        // Only JSONException is caught here. Any other failure while reading a codec leaves this
        // method, skips the options, VCB and conference values, and ends up in the inner catch of
        // onMessage.
        try
        {
            JSONObject codecJson;
            for (XmlStruct codecStruct : codecSet)
            {
                codecJson = new JSONObject();
                codecJson.put("bitrate", codecStruct.getInt("bitrate"));
                codecJson.put("channels", codecStruct.getInt("channels"));
                codecJson.put("frameLength", codecStruct.getInt("frameLength"));
                codecJson.put("name", codecStruct.getString("name"));
                codecJson.put("payloadType", codecStruct.getInt("payloadType"));
                codecJson.put("samplingRate", codecStruct.getInt("samplingRate"));
                codecJsonArray.put(codecJson);
                // Each codec goes through toCodec, the same conversion the version-1 path uses.
                codecs.add(toCodec(codecStruct));
            }
        }
        catch (JSONException e)
        {
            Log2.error("Error constructing codec JSON array", e);
        }
        audioSettings.setCodecs(codecs);

        XmlStruct options = vcbParams.getStruct("options");
        audioSettings.setAsUpdates(options.getBoolean("asUpdates"));
        audioSettings.setDtx(options.getBoolean("dtx"));
        audioSettings.setRtUpdates(options.getBoolean("rtUpdates"));

        XmlStruct vcbInfo = vcbParams.getStruct("vcbInfo");
        audioSettings.setVCBIP(vcbInfo.getString("ipAddr"));
        audioSettings.setVCBPort(vcbInfo.getInt("port"));

        audioSettings.setAudioPin(conferenceParams.getInt("audioKey"));
        audioSettings.setInitialMode(conferenceParams.getString("initialMode"));
        audioSettings.setPrivateMessage(conferenceParams.getString("privateMessage"));
        audioSettings.setSupportedModes(conferenceParams.getString("supportedModes"));
    }

    /**
     * Builds the version-1 tree from the current AudioSettings, mirroring applyAudioParamsV1. It
     * holds CommParams with the gateway list, and ConferenceParams with moderator info, VCB
     * parameters and the conference strings.
     */
    private XmlStruct buildAudioParamsV1()
    {
        XmlStruct ret = null;
        final DefaultXmlBuilderFactory xmlFactory = new DefaultXmlBuilderFactory();
        AudioSettings audioSettings = MeetingInfoModelImpl.getInstance().getAudioSettings();
        XmlStruct phoneNumberStruct;
        // A HashSet keeps no insertion order, so the phone numbers may go out in any order.
        Set<XmlStruct> phoneInfoSet = new HashSet<XmlStruct>();
        XmlStruct phoneInfo = null;
        for (PhoneNumber number : audioSettings.getPhoneNumbers())
        {
            phoneNumberStruct = new XmlStruct(xmlFactory);
            // Each phone number becomes a struct whose description is the number's country.
            phoneNumberStruct.setString("description", number.getCountry());
            phoneNumberStruct.setString("number", number.getNumber());
            phoneInfoSet.add(phoneNumberStruct);
        }

        // The phone set, access code and speaker token together form ModeratorInfo;
        // applyAudioParamsV1 reads back only the access code and token.
        phoneInfo = new XmlStruct(xmlFactory);
        phoneInfo.setStructSet("PhoneInfo", phoneInfoSet);
        phoneInfo.setString("accessCode", audioSettings.getAccessCode());
        phoneInfo.setBase64("authToken", audioSettings.getSpeakerAuthToken());

        XmlStruct codecXmlStruct;
        Set<XmlStruct> codecSet = new HashSet<XmlStruct>();
        try
        {
            List<Codec> codecs = MeetingInfoModelImpl.getInstance().getAudioSettings().getCodecs();
            // A null codec list yields an empty Codec set instead of an error.
            if (codecs != null)
            {
                for (Codec aCodec : codecs)
                {
                    codecXmlStruct = new XmlStruct(xmlFactory);
                    codecXmlStruct.setInt("bitrate", aCodec.getBitrate());
                    codecXmlStruct.setInt("channels", aCodec.getChannels());
                    codecXmlStruct.setInt("frameLength", aCodec.getFrameLength());
                    codecXmlStruct.setString("name", aCodec.getName());
                    codecXmlStruct.setInt("payloadType", aCodec.getPayloadType());
                    codecXmlStruct.setInt("samplingRate", aCodec.getSamplingRate());
                    codecSet.add(codecXmlStruct);
                }
            }
        }
        catch (Exception e)
        {
            Log2.error("Error unmarshalling codec JSON object", e);
        }

        XmlStruct optionsStruct = new XmlStruct(xmlFactory);
        optionsStruct.setBoolean("asUpdates", audioSettings.getAsUpdates());
        optionsStruct.setBoolean("dtx", audioSettings.getDtx());
        optionsStruct.setBoolean("rtUpdates", audioSettings.getRtUpdates());

        XmlStruct vcbStruct = new XmlStruct(xmlFactory);
        vcbStruct.setString("ipAddr", audioSettings.getVCBIP());
        vcbStruct.setInt("port", audioSettings.getVCBPort());

        XmlStruct vcbParamsStruct = new XmlStruct(xmlFactory);
        vcbParamsStruct.setStructSet("Codec", codecSet);
        vcbParamsStruct.setStruct("Options", optionsStruct);
        vcbParamsStruct.setStruct("VCB", vcbStruct);

        XmlStruct conferenceParamsStruct = new XmlStruct(xmlFactory);
        conferenceParamsStruct.setStruct("ModeratorInfo", phoneInfo);
        conferenceParamsStruct.setStruct("VCBParams", vcbParamsStruct);
        conferenceParamsStruct.setInt("audioKey", audioSettings.getAudioPin());
        conferenceParamsStruct.setBase64("authToken", MeetingInfoModelImpl.getInstance().getConferenceInfo().getVersion());

        conferenceParamsStruct.setString("initialMode", audioSettings.getInitialMode());
        conferenceParamsStruct.setString("privateMessage", audioSettings.getPrivateMessage());
        conferenceParamsStruct.setString("sessionCorrelationKey", audioSettings.getSessionCorrelationKey());
        conferenceParamsStruct.setString("supportedModes", audioSettings.getSupportedModes());
        conferenceParamsStruct.setString("userId", MeetingInfoModelImpl.getInstance().getConferenceInfo().getTimezone());

        // vgw list
        Set<XmlStruct> vgwList = new HashSet<XmlStruct>();
        // If getVgws or getVgwPorts returns null, the for loop throws, the catch logs it and
        // vgwList goes out empty.
        try
        {
            List<VGW> sVgwList = audioSettings.getVgws();
            // All gateways and ports are folded into a single vgwList entry; the flattening in
            // applyAudioParamsV1 turns that back into the same two lists.
            XmlStruct tmpVgwStruct = new XmlStruct(xmlFactory);
            Set<XmlStruct> ipIspList = new HashSet<XmlStruct>();
            for (VGW tmpVgw : sVgwList)
            {
                XmlStruct tmpIpIspStruct = new XmlStruct(xmlFactory);
                tmpIpIspStruct.setString("ip", tmpVgw.getIp());
                tmpIpIspStruct.setString("isp", tmpVgw.getName());
                ipIspList.add(tmpIpIspStruct);
            }
            IntSet iPorts = new IntSet();
            for (int i : audioSettings.getVgwPorts())
            {
                iPorts.add(i);
            }
            tmpVgwStruct.setStructSet("ipIspList", ipIspList);
            tmpVgwStruct.setIntegerSet("ports", iPorts);

            vgwList.add(tmpVgwStruct);
        }
        catch (Exception e)
        {
            Log2.error("Error unmarshalling vgwList JSON object", e);
        }
        XmlStruct commParamsStruct = new XmlStruct(xmlFactory);
        commParamsStruct.setBoolean("disableUdp", audioSettings.isDisableUdp());
        commParamsStruct.setStructSet("vgwList", vgwList);

        XmlStruct audioParamStruct = new XmlStruct(xmlFactory);
        audioParamStruct.setStruct("CommParams", commParamsStruct);
        audioParamStruct.setStruct("ConferenceParams", conferenceParamsStruct);
        ret = audioParamStruct;
        return ret;
    }

    /**
     * Version-2 counterpart of buildAudioParamsV1, using lowercase keys. It omits the session
     * correlation key and the conference authToken and userId; the phone and codec steps are
     * otherwise the same.
     */
    private XmlStruct buildAudioParamsV2()
    {
        XmlStruct ret = null;
        final DefaultXmlBuilderFactory xmlFactory = new DefaultXmlBuilderFactory();
        AudioSettings audioSettings = MeetingInfoModelImpl.getInstance().getAudioSettings();
        XmlStruct phoneNumberStruct;
        Set<XmlStruct> phoneInfoSet = new HashSet<XmlStruct>();
        XmlStruct phoneInfo = null;
        for (PhoneNumber number : audioSettings.getPhoneNumbers())
        {
            phoneNumberStruct = new XmlStruct(xmlFactory);
            phoneNumberStruct.setString("description", number.getCountry());
            phoneNumberStruct.setString("number", number.getNumber());
            phoneInfoSet.add(phoneNumberStruct);
        }

        phoneInfo = new XmlStruct(xmlFactory);
        phoneInfo.setStructSet("PhoneInfo", phoneInfoSet);
        phoneInfo.setString("accessCode", audioSettings.getAccessCode());
        phoneInfo.setBase64("authToken", audioSettings.getSpeakerAuthToken());

        XmlStruct codecXmlStruct;
        Set<XmlStruct> codecSet = new HashSet<XmlStruct>();
        try
        {
            // With no null check here, a null codec list throws inside the try, which logs it, and
            // an empty codec set goes out.
            for (Codec aCodec : audioSettings.getCodecs())
            {
                codecXmlStruct = new XmlStruct(xmlFactory);
                codecXmlStruct.setInt("bitrate", aCodec.getBitrate());
                codecXmlStruct.setInt("channels", aCodec.getChannels());
                codecXmlStruct.setInt("frameLength", aCodec.getFrameLength());
                codecXmlStruct.setString("name", aCodec.getName());
                codecXmlStruct.setInt("payloadType", aCodec.getPayloadType());
                codecXmlStruct.setInt("samplingRate", aCodec.getSamplingRate());
                codecSet.add(codecXmlStruct);
            }
        }
        catch (Exception e)
        {
            Log2.error("Error unmarshalling codec JSON object", e);
        }

        XmlStruct optionsStruct = new XmlStruct(xmlFactory);
        optionsStruct.setBoolean("asUpdates", audioSettings.getAsUpdates());
        optionsStruct.setBoolean("dtx", audioSettings.getDtx());
        optionsStruct.setBoolean("rtUpdates", audioSettings.getRtUpdates());

        XmlStruct vcbStruct = new XmlStruct(xmlFactory);
        vcbStruct.setString("ipAddr", audioSettings.getVCBIP());
        vcbStruct.setInt("port", audioSettings.getVCBPort());

        XmlStruct vcbParamsStruct = new XmlStruct(xmlFactory);
        vcbParamsStruct.setStructSet("codecs", codecSet);
        vcbParamsStruct.setStruct("options", optionsStruct);
        vcbParamsStruct.setStruct("vcbInfo", vcbStruct);

        XmlStruct conferenceParamsStruct = new XmlStruct(xmlFactory);
        conferenceParamsStruct.setStruct("moderatorInfo", phoneInfo);
        conferenceParamsStruct.setStruct("vcbParams", vcbParamsStruct);
        conferenceParamsStruct.setInt("audioKey", audioSettings.getAudioPin());

        conferenceParamsStruct.setString("initialMode", audioSettings.getInitialMode());
        conferenceParamsStruct.setString("privateMessage", audioSettings.getPrivateMessage());
        conferenceParamsStruct.setString("supportedModes", audioSettings.getSupportedModes());


        // vgw params
        Set<XmlStruct> vgwList = new HashSet<XmlStruct>();

        // The gateway set is always empty in this layout, matching applyAudioParamsV2, which reads
        // no gateway data.
        XmlStruct commParamsStruct = new XmlStruct(xmlFactory);
        commParamsStruct.setBoolean("disableUdp", audioSettings.isDisableUdp());
        commParamsStruct.setStructSet("vgwParams", vgwList);


        XmlStruct audioParamStruct = new XmlStruct(xmlFactory);
        audioParamStruct.setStruct("commParams", commParamsStruct);
        audioParamStruct.setStruct("conferenceParams", conferenceParamsStruct);

        ret = audioParamStruct;
        return ret;
    }

    /**
     * Handles RMP messages only, matching the protocol name case-insensitively; other protocols
     * and a null payload are ignored. A type-0 message stores the delegation token and, unless the
     * stored initial mode is Private, applies the audio parameters for the current version. Any
     * other type is logged as unknown.
     */
    @Override
    public void onMessage(int recipientID, String protocol, XmlStruct data)
    {
        if ("RMP".equalsIgnoreCase(protocol))
        {
            if (data == null)
            {
                return;
            }

            try
            {
                // A missing or non-integer type lands in the outer catch, which logs and drops the
                // message.
                int subType = data.getInt("type");
                switch (subType)
                {
                    case 0:
                        try
                        {
                            // The value struct carries the token under DT and the parameter tree
                            // under AudioParameters or audioParameters, as promoteParticipant
                            // builds it.
                            XmlStruct audioParams = data.getStruct("value");
                            String eventLog = "" + audioParams.toXmlString();

                            // The token is stamped with the current server time from
                            // SessionStateModel. It is stored before the parameters are applied,
                            // so it is kept even if applying fails.
                            DelegationAuthToken token = new DelegationAuthToken(audioParams.getString("DT"), SessionStateModel.getInstance().getServerTime());
                            MeetingInfoModelImpl.getInstance().getConferenceInfo().setAuthToken(token);

                            // The mode checked is the one already in AudioSettings, not the
                            // incoming one, so the previous apply decides. A null mode throws, and
                            // the inner catch skips applying.
                            String initialMode = MeetingInfoModelImpl.getInstance().getAudioSettings().getInitialMode();
                            if (initialMode.compareToIgnoreCase("Private") != 0)
                            {
                                int version = audioParamsVersion();
                                if(version == 1)
                                {
                                    applyAudioParamsV1(audioParams);
                                }
                                else if(version == 2)
                                {
                                    applyAudioParamsV2(audioParams);
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            Log3.log("Failed to parse AudioParams", e);
                        }
                        break;
                    default:
                        Log2.error("Unknown 'type' in organizer info event.");
                }
            }
            catch (Exception e)
            {
                Log3.log("Unable to parse integer 'type' in organizer info event.", e);
            }
        }
    }

    /**
     * Sends the current audio parameters and delegation token to participant id as a type-0 RMP
     * message, the shape onMessage expects. Returns true only when the message was handed to
     * sendRmpMessage. With no stored delegation token it logs and returns false.
     */
    @Override
    public boolean promoteParticipant(int id)
    {
        boolean success = false;
        ChannelManager mgr = MeetingConnector.getInstance().getSession();
        MeetingInfoModel meetingInfo = MeetingInfoModelImpl.getInstance();

        Log2.info("Promoting Participant id = " + id
                + "participant name = " + ParticipantModel.getInstance().getParticipant(id).getName());

        // Channel parameters are set before the token check, so this step happens even when
        // promotion then fails.
        mgr.setChannelParams(id, 273);

        XmlStruct audioParamsStruct = new XmlStruct(new DefaultXmlBuilderFactory());

        if (meetingInfo.getConferenceInfo().getAuthToken() == null)
        {
            String logStr = "Delegation Token is null. Unable to properly promote attendee to organizer.";
            Log2.error(logStr);
        }
        else
        {
            String initialMode = meetingInfo.getAudioSettings().getInitialMode();
            // For the Private initial mode the message carries only DT; a null mode throws out of
            // this method.
            if (initialMode.compareToIgnoreCase("Private") != 0)
            {
                String tag;
                int version = audioParamsVersion();
                if(version == 1)
                {
                    tag = "AudioParameters";
                }
                else if(version == 2)
                {
                    tag = "audioParameters";
                }
                else
                {
                    throw new RuntimeException("Audio parameter version is an unexpected value. (Value=" + version + ")");
                }
                // buildAudioParams recomputes the same version, so the tag and the tree's layout
                // agree.
                audioParamsStruct.setStruct(tag, buildAudioParams());
            }
            audioParamsStruct.setString("DT", meetingInfo.getConferenceInfo().getAuthToken().getToken());

            XmlStruct dataStruct = new XmlStruct(new DefaultXmlBuilderFactory());
            dataStruct.setInt("type", 0);
            dataStruct.setStruct("value", audioParamsStruct);
            messenger.sendRmpMessage(id, "RMP", dataStruct);
            success = true;
        }
        return success;
    }

    /** A codec of the audio parameters, from its struct. */
    private static Codec toCodec(XmlStruct codecStruct)
    {
        // Reads the six keys that the build methods write for each codec, so a codec keeps its
        // values through a build-and-apply round trip.
        Codec codec = new Codec();
        codec.setBitrate(codecStruct.getInt("bitrate"));
        codec.setChannels(codecStruct.getInt("channels"));
        codec.setFrameLength(codecStruct.getInt("frameLength"));
        codec.setName(codecStruct.getString("name"));
        codec.setPayloadType(codecStruct.getInt("payloadType"));
        codec.setSamplingRate(codecStruct.getInt("samplingRate"));
        return codec;
    }
}
