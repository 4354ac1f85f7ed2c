/*
 * Parses a meeting service's JSON audio description into a fresh `AudioInfo`, then derives the
 * values that depend on the caller's role. Two layouts are accepted: a flat one with top-level
 * keys such as `audioType`, `fepIps`, `vgws` and `codecs`, and a nested one under
 * `connectionParameters.voiceConferenceBridge` and `voiceGateway`. Keys are read in a fixed order,
 * so a value read later replaces one read earlier. `isMe` selects listener credentials; otherwise
 * moderator credentials are used. Any exception is logged and rethrown as an `IOException`, and
 * `_audioInfo` then still points at the partly filled object. `getAudioInfo` returns null until
 * `setAudioInfo` has run.
 */
package com.seltaren.universal.networking.rest.meeting.audio;

import android.text.TextUtils;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.networking.rest.IAudioInfo;
import com.seltaren.universal.util.LocaleUtil;
import com.seltaren.universal.util.NetworkInformation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudioInfoDataAdapter {
    /**
     * Replaced with a new `AudioInfo` at the start of every `setAudioInfo` call.
     */
    private IAudioInfo _audioInfo;
    private final String _supportedModes = "VoIP,PSTN,Private";

    public IAudioInfo getAudioInfo() {
        return this._audioInfo;
    }

    /**
     * Builds `_audioInfo` from `jsonObject`. When `isMe` is true, the access code, private message
     * and auth token come from the listener entries; otherwise they come from the moderator
     * entries, and a missing entry becomes "".
     */
    public void setAudioInfo(JSONObject jsonObject, boolean isMe) throws IOException {
        try {
            String audioTypeString;
            String moderatorAccessCode;
            String privateMessage;
            String accessCode;
            String speakerAuthToken;
            this._audioInfo = new AudioInfo();
            String audioType;
            // Matches on lowercased substrings, so any spelling or combination works: "PSTN,VoIP"
            // gives voip=true, pstn=true, private=false, while the original-case string is kept as
            // `audioType`. Otherwise the three boolean keys are required, so after this block all
            // three flags are non-null or an exception has been thrown.
            if (jsonObject.has("audioType")) {
                audioType = jsonObject.getString("audioType");
                this._audioInfo.setAudioType(audioType);
                audioType = audioType.toLowerCase();
                this._audioInfo.setVoip(Boolean.valueOf(audioType.contains("voip")));
                this._audioInfo.setPstn(Boolean.valueOf(audioType.contains("pstn")));
                this._audioInfo.setPrivate(Boolean.valueOf(audioType.contains("private")));
            } else {
                this._audioInfo.setVoip(Boolean.valueOf(jsonObject.getBoolean("isVoip")));
                this._audioInfo.setPstn(Boolean.valueOf(jsonObject.getBoolean("isPstn")));
                this._audioInfo.setPrivate(Boolean.valueOf(jsonObject.getBoolean("isPrivate")));
            }
            // A single `accessCode` is treated as the moderator code and takes precedence over an
            // `accessCodes` map. Inside the map, each lowercase key wins over its uppercase form.
            if (jsonObject.has("accessCode")) {
                AccessCodes accessCodes = new AccessCodes();
                accessCodes.setModerator(jsonObject.getString("accessCode"));
                this._audioInfo.setAccessCodes(accessCodes);
            } else if (jsonObject.has("accessCodes")) {
                AccessCodes accessCodes = new AccessCodes();
                JSONObject jsonAccessCodes = jsonObject.getJSONObject("accessCodes");
                if (jsonAccessCodes.has("moderator")) {
                    accessCodes.setModerator(jsonAccessCodes.getString("moderator"));
                } else if (jsonAccessCodes.has("MODERATOR")) {
                    accessCodes.setModerator(jsonAccessCodes.getString("MODERATOR"));
                }
                if (jsonAccessCodes.has("speaker")) {
                    accessCodes.setSpeaker(jsonAccessCodes.getString("speaker"));
                } else if (jsonAccessCodes.has("SPEAKER")) {
                    accessCodes.setSpeaker(jsonAccessCodes.getString("SPEAKER"));
                }
                if (jsonAccessCodes.has("listener")) {
                    accessCodes.setListener(jsonAccessCodes.getString("listener"));
                } else if (jsonAccessCodes.has("LISTENER")) {
                    accessCodes.setListener(jsonAccessCodes.getString("LISTENER"));
                }
                this._audioInfo.setAccessCodes(accessCodes);
            }
            // `country` and `tollFree` are required for each entry. `displayNumber` is preferred
            // over `number`, and " (0)" is removed, so "+49 (0) 30 1111" becomes "+49 30 1111".
            if (jsonObject.has("phoneNumbers")) {
                JSONArray phoneNumbersJson = jsonObject.getJSONArray("phoneNumbers");
                int length = phoneNumbersJson.length();
                ArrayList<PhoneNumber> phoneNumbers = new ArrayList(length);
                for (int i = 0; i < length; i++) {
                    JSONObject json = phoneNumbersJson.getJSONObject(i);
                    PhoneNumber pn = new PhoneNumber();
                    pn.setCountryCode(json.getString("country"));
                    pn.setTollFree(json.getBoolean("tollFree"));
                    if (json.has("displayNumber")) {
                        pn.setNumber(json.getString("displayNumber"));
                    } else {
                        pn.setNumber(json.getString("number"));
                    }
                    if (pn.getNumber().contains(" (0)")) {
                        pn.setNumber(pn.getNumber().replace(" (0)", ""));
                    }
                    String countryCode = pn.getCountryCode();
                    // The number whose country matches the device's network country code is marked
                    // as the default.
                    if (NetworkInformation.getInstance().getNetworkCountryCode().equalsIgnoreCase(countryCode)) {
                        pn.setDefault();
                    }
                    // `audioType` is reused here to hold the country display name. A toll-free
                    // suffix makes the string non-empty, so the error below is only logged for
                    // non-toll-free numbers whose country cannot be resolved.
                    audioType = LocaleUtil.getDisplayCountry(countryCode);
                    if (pn.isTollFree()) {
                        audioType = audioType + " " + ApplicationModel.getInstance().getContext().getString(R.string.Audio_Toll_Free);
                    }
                    if (TextUtils.isEmpty(audioType)) {
                        Log.error("Unable to convert the country name for country code :" + countryCode);
                    } else {
                        pn.setCountryDisplayName(audioType);
                    }
                    phoneNumbers.add(pn);
                }
                // Orders the numbers by `PhoneNumber`'s own `compareTo`.
                Collections.sort(phoneNumbers);
                this._audioInfo.setPhoneNumbers(phoneNumbers);
            }
            if (jsonObject.has("connectionParameters")) {
                JSONObject json = jsonObject.getJSONObject("connectionParameters");
                // `audioPin` is required whenever `connectionParameters` is present; a top-level
                // `audioPin` read later replaces it.
                this._audioInfo.setAudioPin(Integer.valueOf(json.getInt("audioPin")));
                VoipTickets voipTickets = new VoipTickets();
                JSONArray ports;
                // A single `voipTicket` becomes the moderator ticket. A top-level `voipTickets`
                // object read later replaces the whole `VoipTickets` instance, so this ticket is
                // lost in that case.
                if (json.has("voipTicket")) {
                    voipTickets.setModeratorBase64(json.getString("voipTicket"));
                    this._audioInfo.setVoipTickets(voipTickets);
                }
                // A top-level `billingId` wins over the nested `itfBillingId`. The top-level check
                // is repeated further down, so a nested `itfBillingId` only survives when neither
                // top-level key exists.
                if (jsonObject.has("billingId")) {
                    this._audioInfo.setItfBillingId(jsonObject.getString("billingId"));
                } else if (json.has("itfBillingId")) {
                    this._audioInfo.setItfBillingId(json.getString("itfBillingId"));
                }
                if (json.has("voiceConferenceBridge")) {
                    JSONObject voiceConfBridge = json.getJSONObject("voiceConferenceBridge");
                    // All three bridge booleans are required once `voiceConferenceBridge` is
                    // present.
                    this._audioInfo.setAsUpdates(Boolean.valueOf(voiceConfBridge.getBoolean("activeSpeakerUpdates")));
                    this._audioInfo.setRtUpdates(Boolean.valueOf(voiceConfBridge.getBoolean("realTimeUpdates")));
                    this._audioInfo.setDtx(Boolean.valueOf(voiceConfBridge.getBoolean("discontinuousTransmission")));
                    if (voiceConfBridge.has("codecs")) {
                        JSONArray codecs = voiceConfBridge.getJSONArray("codecs");
                        int numCodecs = codecs.length();
                        List<Codec> codecList = new ArrayList(numCodecs);
                        for (int i2 = 0; i2 < numCodecs; i2++) {
                            JSONObject codecJson = codecs.getJSONObject(i2);
                            Codec codec = new Codec();
                            codec.setBitrate(Integer.valueOf(codecJson.getInt("bitrate")));
                            codec.setChannels(Integer.valueOf(codecJson.getInt("channels")));
                            codec.setFrameLength(Integer.valueOf(codecJson.getInt("frameLength")));
                            codec.setName(codecJson.getString("name"));
                            codec.setPayloadType(Integer.valueOf(codecJson.getInt("payloadType")));
                            codec.setSamplingRate(Integer.valueOf(codecJson.getInt("samplingRate")));
                            codecList.add(codec);
                        }
                        this._audioInfo.setCodecs(codecList);
                    }
                    // Each server's `ipAddress` is collected, but only the first entry of its
                    // `ports` is kept, and each pass overwrites `fepPort`. Servers with ports
                    // [5000] and [6000] therefore give a port of 6000. An empty array stores a
                    // null port and an empty list.
                    if (voiceConfBridge.has("frontEndProcessors")) {
                        Integer fepPort = null;
                        JSONArray fepServers = voiceConfBridge.getJSONArray("frontEndProcessors");
                        int fepCount = fepServers.length();
                        List<String> fepIps = new ArrayList(fepCount);
                        for (int j = 0; j < fepCount; j++) {
                            JSONObject fepServer = (JSONObject) fepServers.get(j);
                            fepIps.add(fepServer.getString("ipAddress"));
                            ports = fepServer.getJSONArray("ports");
                            // The cast throws if the first port is not parsed as an `Integer`;
                            // that error surfaces as an `IOException`.
                            fepPort = (Integer) ports.get(0);
                        }
                        this._audioInfo.setFepPort(fepPort);
                        this._audioInfo.setFepIps(fepIps);
                    }
                }
            }
            // Replaces any `VoipTickets` created from `connectionParameters.voipTicket`, using
            // lowercase keys in preference to uppercase ones.
            if (jsonObject.has("voipTickets")) {
                VoipTickets tickets = new VoipTickets();
                JSONObject json = jsonObject.getJSONObject("voipTickets");
                if (json.has("moderator")) {
                    tickets.setModeratorBase64(json.getString("moderator"));
                } else if (json.has("MODERATOR")) {
                    tickets.setModeratorBase64(json.getString("MODERATOR"));
                }
                if (json.has("speaker")) {
                    tickets.setSpeakerBase64(json.getString("speaker"));
                } else if (json.has("SPEAKER")) {
                    tickets.setSpeakerBase64(json.getString("SPEAKER"));
                }
                if (json.has("listener")) {
                    tickets.setListenerBase64(json.getString("listener"));
                } else if (json.has("LISTENER")) {
                    tickets.setListenerBase64(json.getString("LISTENER"));
                }
                this._audioInfo.setVoipTickets(tickets);
            }
            // Flat-layout keys from here on override values already taken from
            // `voiceConferenceBridge`.
            if (jsonObject.has("fepPort")) {
                this._audioInfo.setFepPort(Integer.valueOf(jsonObject.getInt("fepPort")));
            }
            if (jsonObject.has("dtx")) {
                this._audioInfo.setDtx(Boolean.valueOf(jsonObject.getBoolean("dtx")));
            }
            if (jsonObject.has("asUpdates")) {
                this._audioInfo.setAsUpdates(Boolean.valueOf(jsonObject.getBoolean("asUpdates")));
            }
            if (jsonObject.has("rtUpdates")) {
                this._audioInfo.setRtUpdates(Boolean.valueOf(jsonObject.getBoolean("rtUpdates")));
            }
            if (jsonObject.has("disableUdp")) {
                this._audioInfo.setDisableUdp(Boolean.valueOf(jsonObject.getBoolean("disableUdp")));
            }
            if (jsonObject.has("billingId")) {
                this._audioInfo.setItfBillingId(jsonObject.getString("billingId"));
            } else if (jsonObject.has("itfBillingId")) {
                this._audioInfo.setItfBillingId(jsonObject.getString("itfBillingId"));
            }
            if (jsonObject.has("audioPin")) {
                this._audioInfo.setAudioPin(Integer.valueOf(jsonObject.getInt("audioPin")));
            }
            if (jsonObject.has("privateMessage")) {
                PrivateMessages messages = new PrivateMessages();
                messages.setModerator(jsonObject.getString("privateMessage"));
                this._audioInfo.setPrivateMessages(messages);
            } else if (jsonObject.has("privateMessages")) {
                PrivateMessages msgs = new PrivateMessages();
                JSONObject privMsgs = jsonObject.getJSONObject("privateMessages");
                if (privMsgs.has("moderator")) {
                    msgs.setModerator(privMsgs.getString("moderator"));
                } else if (privMsgs.has("MODERATOR")) {
                    msgs.setModerator(privMsgs.getString("MODERATOR"));
                }
                if (privMsgs.has("speaker")) {
                    msgs.setSpeaker(privMsgs.getString("speaker"));
                } else if (privMsgs.has("SPEAKER")) {
                    msgs.setSpeaker(privMsgs.getString("SPEAKER"));
                }
                if (privMsgs.has("listener")) {
                    msgs.setListener(privMsgs.getString("listener"));
                } else if (privMsgs.has("LISTENER")) {
                    msgs.setListener(privMsgs.getString("LISTENER"));
                }
                this._audioInfo.setPrivateMessages(msgs);
            }
            // `disableUdp` is the negation of `udpEnabled`, and it overrides a top-level
            // `disableUdp` read above. Ports go into the single shared list rather than onto each
            // `VGW`. Because each loop pass replaces that list, only the last server's ports
            // remain.
            if (jsonObject.has("voiceGateway")) {
                JSONObject voiceGateway = jsonObject.getJSONObject("voiceGateway");
                this._audioInfo.setDisableUdp(Boolean.valueOf(!voiceGateway.getBoolean("udpEnabled")));
                JSONArray vgwServers = voiceGateway.getJSONArray("servers");
                int vgwCount = vgwServers.length();
                List<VGW> voiceGatewayServers = new ArrayList(vgwCount);
                for (int k = 0; k < vgwCount; k++) {
                    JSONObject vgwServer = vgwServers.getJSONObject(k);
                    VGW server = new VGW();
                    server.setIp(vgwServer.getString("ipAddress"));
                    server.setName(vgwServer.getString("name"));
                    JSONArray ports = vgwServer.getJSONArray("ports");
                    int numPorts = ports.length();
                    List<Integer> vgwPorts = new ArrayList(vgwCount);
                    for (int l = 0; l < numPorts; l++) {
                        vgwPorts.add(Integer.valueOf(ports.getInt(l)));
                    }
                    this._audioInfo.setVgwPorts(vgwPorts);
                    voiceGatewayServers.add(server);
                }
                this._audioInfo.setVgws(voiceGatewayServers);
            }
            // Top-level codecs replace any list built from `voiceConferenceBridge`. Every field of
            // each codec entry is required.
            if (jsonObject.has("codecs")) {
                JSONArray codecs = jsonObject.getJSONArray("codecs");
                int numCodecs = codecs.length();
                List<Codec> codecList = new ArrayList(numCodecs);
                for (int i = 0; i < numCodecs; i++) {
                    JSONObject codecJson = codecs.getJSONObject(i);
                    Codec codec = new Codec();
                    codec.setBitrate(Integer.valueOf(codecJson.getInt("bitrate")));
                    codec.setChannels(Integer.valueOf(codecJson.getInt("channels")));
                    codec.setFrameLength(Integer.valueOf(codecJson.getInt("frameLength")));
                    codec.setName(codecJson.getString("name"));
                    codec.setPayloadType(Integer.valueOf(codecJson.getInt("payloadType")));
                    codec.setSamplingRate(Integer.valueOf(codecJson.getInt("samplingRate")));
                    codecList.add(codec);
                }
                this._audioInfo.setCodecs(codecList);
            }
            // Plain IP strings replace any list gathered from `frontEndProcessors`. The first
            // entry later becomes the VCB IP.
            if (jsonObject.has("fepIps")) {
                JSONArray fepServers = jsonObject.getJSONArray("fepIps");
                int fepCount = fepServers.length();
                List<String> fepIps = new ArrayList(fepCount);
                for (int i3 = 0; i3 < fepCount; i3++) {
                    fepIps.add(fepServers.getString(i3));
                }
                this._audioInfo.setFepIps(fepIps);
            }
            // Replaces any ports set from `voiceGateway` servers.
            if (jsonObject.has("vgwPorts")) {
                JSONArray ports = jsonObject.getJSONArray("vgwPorts");
                int numPorts = ports.length();
                List<Integer> vgwPorts = new ArrayList(numPorts);
                for (int i4 = 0; i4 < numPorts; i4++) {
                    vgwPorts.add(Integer.valueOf(ports.getInt(i4)));
                }
                this._audioInfo.setVgwPorts(vgwPorts);
            }
            // This layout reads the key `ip`, where the nested `voiceGateway` servers use
            // `ipAddress`; the result replaces any gateway list built there.
            if (jsonObject.has("vgws")) {
                JSONArray vgwServers = jsonObject.getJSONArray("vgws");
                int vgwCount = vgwServers.length();
                List<VGW> voiceGatewayServers = new ArrayList(vgwCount);
                for (int i5 = 0; i5 < vgwCount; i5++) {
                    JSONObject vgwServer = vgwServers.getJSONObject(i5);
                    VGW server = new VGW();
                    server.setIp(vgwServer.getString("ip"));
                    server.setName(vgwServer.getString("name"));
                    voiceGatewayServers.add(server);
                }
                this._audioInfo.setVgws(voiceGatewayServers);
            }
            // `sb` lists the flags in the order Private, PSTN, VoIP. `audioTypeString2` ends as
            // the last flag that is set. So private plus PSTN gives "Private,PSTN" with initial
            // mode "PSTN", while PSTN plus VoIP gives mode "Hybrid". With no flag set, both stay
            // "".
            StringBuffer sb = new StringBuffer("");
            String audioTypeString2 = "";
            if (this._audioInfo.isPrivate()) {
                sb.append("Private");
                audioTypeString2 = "Private";
            }
            if (this._audioInfo.isPstn()) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append("PSTN");
                audioTypeString2 = "PSTN";
            }
            if (this._audioInfo.isVoip()) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append("VoIP");
                audioTypeString2 = "VoIP";
            }
            if (this._audioInfo.isHybrid()) {
                audioTypeString = "Hybrid";
            } else {
                audioTypeString = audioTypeString2;
            }
            // For the current user, missing listener entries fall back to "", so `privateMessage`
            // and `accessCode` are never null when they are stored below.
            if (isMe) {
                String listenerPrivateMessage;
                if (this._audioInfo.getPrivateMessages() == null || this._audioInfo.getPrivateMessages().getListener() == null) {
                    listenerPrivateMessage = "";
                } else {
                    listenerPrivateMessage = this._audioInfo.getPrivateMessages().getListener();
                }
                if (this._audioInfo.getAccessCodes() == null || this._audioInfo.getAccessCodes().getListener() == null) {
                    accessCode = "";
                } else {
                    accessCode = this._audioInfo.getAccessCodes().getListener();
                }
                privateMessage = listenerPrivateMessage;
            } else {
                // audioTypeString2 is reused for the moderator private message.
                if (this._audioInfo.getPrivateMessages() == null || this._audioInfo.getPrivateMessages().getModerator() == null) {
                    audioTypeString2 = "";
                } else {
                    audioTypeString2 = this._audioInfo.getPrivateMessages().getModerator();
                }
                if (this._audioInfo.getAccessCodes() == null || this._audioInfo.getAccessCodes().getModerator() == null) {
                    moderatorAccessCode = "";
                } else {
                    moderatorAccessCode = this._audioInfo.getAccessCodes().getModerator();
                }
                privateMessage = audioTypeString2;
                accessCode = moderatorAccessCode;
            }
            // Only a private-only conference restricts the modes; everything else offers all of them
            if (sb.toString().compareToIgnoreCase("Private") == 0) {
                this._audioInfo.setSupportedModes(sb.toString());
            } else {
                this._audioInfo.setSupportedModes("VoIP,PSTN,Private");
            }
            this._audioInfo.setInitialMode(audioTypeString);
            // Safe to trim because both branches above assign a non-null string.
            this._audioInfo.setPrivateMessage(privateMessage.trim());
            this._audioInfo.setAccessCode(accessCode);
            // Copies `fepPort` as it is, so the VCB port stays null when no port was parsed.
            this._audioInfo.setVCBPort(this._audioInfo.getFepPort());
            // An empty fepIps list leaves VCBIP unset.
            if (this._audioInfo.getFepIps() != null && !this._audioInfo.getFepIps().isEmpty()) {
                this._audioInfo.setVCBIP(this._audioInfo.getFepIps().get(0));
            }
            // The stored speaker auth token is the listener ticket when `isMe` is true and the
            // moderator ticket otherwise, or "" when that ticket is missing.
            if (isMe) {
                if (this._audioInfo.getVoipTickets() == null || this._audioInfo.getVoipTickets().getListenerBase64() == null) {
                    speakerAuthToken = "";
                } else {
                    speakerAuthToken = this._audioInfo.getVoipTickets().getListenerBase64();
                }
            } else if (this._audioInfo.getVoipTickets() == null || this._audioInfo.getVoipTickets().getModeratorBase64() == null) {
                speakerAuthToken = "";
            } else {
                speakerAuthToken = this._audioInfo.getVoipTickets().getModeratorBase64();
            }
            this._audioInfo.setSpeakerAuthToken(speakerAuthToken);
        } catch (Exception e) {
            Log.error("Could not construct AudioInfo object", e);
            throw new IOException("Could not construct Domain objects");
        }
    }
}
