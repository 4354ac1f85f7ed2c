/*
 * Turns the parsed JSON body of a legacy meeting-info response into meeting, audio and session
 * objects, which callers read through the three getters after setSessionDataFromObject returns.
 * The Status string is mapped to a status code first, and that code decides how far parsing goes.
 * A missing meeting stops after the status. Server-error and global-broker responses stop after
 * the shared meeting fields, and unable-to-process responses collect the error and missing
 * parameters. Expired meetings stop before audio; of the rest, only responses not marked
 * not-started read the session and connection details. The webinar user's name and email also go
 * to the MeetingModel singleton.
 */
package com.seltaren.universal.networking.rest.meeting;

import android.util.Base64;
import android.webkit.URLUtil;

import com.seltaren.universal.helpers.VersionCheck;
import com.seltaren.universal.helpers.join.IJoinMeetingFlowSession;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.miscellaneous.IG2MController;
import com.seltaren.universal.models.IMeetingModel;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.networking.rest.IAudioInfo;
import com.seltaren.universal.networking.rest.IMeetingInfo;
import com.seltaren.universal.networking.rest.ISessionInfo;
import com.seltaren.universal.networking.rest.meeting.audio.AudioInfo;
import com.seltaren.universal.networking.rest.meeting.audio.Codec;
import com.seltaren.universal.networking.rest.meeting.audio.PhoneNumber;
import com.seltaren.universal.networking.rest.meeting.audio.VGW;
import com.seltaren.universal.networking.rest.session.SessionInfo;
import com.seltaren.universal.networking.rest.webinar.WebinarInfo;
import com.seltaren.universal.util.NetworkInformation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An adapter class that takes the data from a raw response into
 * an object that represents session data
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class LegacyResourceSessionDataAdapter implements ISessionDataAdapter {
    // Replaced with a new MeetingInfo or WebinarInfo on each parse, and null until
    // setSessionDataFromObject has run.
    private IMeetingInfo _meetingInfo;
    // Recreated at the start of each parse, before any JSON is read, so a parse that fails still
    // drops the previous audio and session results.
    private IAudioInfo _audioInfo;
    private ISessionInfo _sessionInfo;

    /**
     * set error code for the respective errors
     */
    private void setErrorCode(String errorCode) {
        // Stays null when the code matches none of the branches, so an unrecognised error code
        // stores a null join error.
        IJoinMeetingFlowSession.JoinError error = null;
        // Each later check overwrites an earlier match, so the last matching check wins: a stored
        // list of "Email,First" gives WebinarMissingFirstName. The checks are substring tests, so
        // "FirstName" also counts as "First". The list is read from _meetingInfo and must have
        // been stored there before this call.
        if (errorCode.equals("MissingParam")) {
            String missingParam = _meetingInfo.getMissingParamsList();
            if (-1 != missingParam.indexOf("Email")) {
                error = IJoinMeetingFlowSession.JoinError.WebinarMissingEmail;
            }
            if (-1 != missingParam.indexOf("First")) {
                error = IJoinMeetingFlowSession.JoinError.WebinarMissingFirstName;
            }
            if (-1 != missingParam.indexOf("Last")) {
                error = IJoinMeetingFlowSession.JoinError.WebinarMissingLastName;
            }
            if (-1 != missingParam.indexOf("UserID")) {
                error = IJoinMeetingFlowSession.JoinError.WebinarMissingUserId;
            }
            if (-1 != missingParam.indexOf("MachineID")) {
                error = IJoinMeetingFlowSession.JoinError.WebinarMissingMachineId;
            }
        } else if (errorCode.equals("UserNotRegistered") || errorCode.contains("UserNotFound")) {
            error = IJoinMeetingFlowSession.JoinError.WebinarNotRegistered;
        } else if (errorCode.equals("DuplicateAttendee")) {
            error = IJoinMeetingFlowSession.JoinError.WebinarDuplicateAttendee;
        } else if (errorCode.equals("NotSupported")) {
            error = IJoinMeetingFlowSession.JoinError.WebinarNotSupported;
        }
        _meetingInfo.setJoinError(error);
    }

    @Override
    public IAudioInfo getAudioInfo() {
        return _audioInfo;
    }

    @Override
    public IMeetingInfo getMeetingInfo() {
        return _meetingInfo;
    }

    @Override
    public ISessionInfo getSessionInfo() {
        return _sessionInfo;
    }

    /**
     * JSON parsing helper method that populates the new domain models with data
     * from the JSON object that is the whole response body.
     * 
     * @param sessionDataObject
     *            the whole Legacy Resource response body
     */
    @Override
    public void setSessionDataFromObject(Object sessionDataObject) throws IOException {
        // Any exception below, such as a missing key, a value of the wrong JSON type or an
        // argument that is not a JSONObject, ends in the outer catch.
        try {
            // Parse to domain objects
            _audioInfo = new AudioInfo();
            _sessionInfo = new SessionInfo();

            // The argument must already be a parsed JSONObject; a raw String body fails this cast.
            JSONObject jsonResult = (JSONObject) sessionDataObject;
            // A missing IsWebinar key counts as false and selects MeetingInfo.
            boolean isWebinar = jsonResult.has("IsWebinar") && jsonResult.getBoolean("IsWebinar");
            _meetingInfo = isWebinar ? new WebinarInfo() : new MeetingInfo();

            IMeetingModel model = MeetingModel.getInstance();

            int status;
            // Status is required; without it the parse fails through the outer catch.
            String statusString = jsonResult.getString("Status");
            
            // map the response status onto the meeting status codes
            if (statusString.equalsIgnoreCase(STARTED)) {
                status = IG2MController.SESSION_STATUS_STARTED;
            } else if (statusString.equalsIgnoreCase(NOT_STARTED)) {
                status = IG2MController.SESSION_STATUS_NOT_STARTED;
            } else if (statusString.equalsIgnoreCase(NO_SUCH_MEETING) || statusString.equalsIgnoreCase(INVALID_MEETING_ID)) {
                // NoSuchMeeting and InvalidMeetingId both map here, and case is ignored, so
                // "invalidmeetingid" also stops parsing after the status is set.
                status = IG2MController.SESSION_STATUS_NO_SUCH_MEETING;
            } else if (statusString.equalsIgnoreCase(EXPIRED)) {
                status = IG2MController.SESSION_STATUS_EXPIRED;
            } else if (statusString.equalsIgnoreCase(SERVER_ERROR)) {
                status = IG2MController.SERVER_ERROR;
            } else if (statusString.equalsIgnoreCase(GLOBAL_BROKER)) {
                status = IG2MController.SESSION_GLOBAL_BROKER;
            } else if (statusString.equalsIgnoreCase(UNABLE_TO_PROCESS)) {
                status = IG2MController.UNABLE_TO_PROCESS;
            } else {
                // Any unlisted value ends up here, and an unknown status is parsed through the
                // same branches as a started meeting.
                status = IG2MController.SESSION_STATUS_UNKNOWN;
            }
            _meetingInfo.setStatus(status);

            // For every status except no-such-meeting, MeetingId must be present as a number.
            if (status != IG2MController.SESSION_STATUS_NO_SUCH_MEETING) {
                _meetingInfo.setMeetingId(jsonResult.getLong("MeetingId"));

                // set email and username for WebinarFlow
                if (isWebinar) {
                    if (jsonResult.has("First") && jsonResult.has("Last")) {
                        // Set only when both name parts exist; the model's name is the two values
                        // joined by a single space.
                        model.setUserName(jsonResult.getString("First") + " "
                                + jsonResult.getString("Last"));
                    }
                    if (jsonResult.has("Email")) {
                        model.setUserEmail(jsonResult.getString("Email"));
                    }
                }
                // set Webinar Registration Url (if available)
                if (jsonResult.has("WebinarRegistrationURL")) {
                    _meetingInfo.setRegistrationURL(jsonResult.getString("WebinarRegistrationURL"));
                }

                // Set ST-specific properties to default values
                _meetingInfo.setRecurring(false);
                // Both flags are forced to false first, so an absent key yields false.
                _meetingInfo.setImPromptu(false);

                if (jsonResult.has("IsRecurring")) {
                    _meetingInfo.setRecurring(jsonResult.getBoolean("IsRecurring"));
                }

                if (jsonResult.has("IsImpromptu")) {
                    _meetingInfo.setImPromptu(jsonResult.getBoolean("IsImpromptu"));
                }

                if (status == IG2MController.SERVER_ERROR || status == IG2MController.SESSION_GLOBAL_BROKER) {
                    // nothing more to parse for server errors and global broker sessions
                } else if (status == IG2MController.UNABLE_TO_PROCESS) {
                    // Error is required in this branch; the same string is later mapped to a join
                    // error by setErrorCode.
                    _meetingInfo.setError(jsonResult.getString("Error"));
                    if (jsonResult.has("MissingParam")) {
                        JSONArray missingParam = jsonResult.getJSONArray("MissingParam");
                        // join quotes each string element, so the quotes are stripped:
                        // ["Email","First"] becomes "Email,First". This must run before
                        // setErrorCode, which reads the stored list.
                        _meetingInfo.setMissingParamsList(missingParam.join(",").replace("\"", ""));
                    }
                    setErrorCode(jsonResult.getString("Error"));
                } else {
                    // Reached for started, not-started, expired and unknown statuses, and each of
                    // them needs Subject, OrganizerName and StartTime.
                    _meetingInfo.setSubject(jsonResult.getString("Subject"));
                    _meetingInfo.setOrganizerName(jsonResult.getString("OrganizerName"));
                    // StartTime is taken as milliseconds since the epoch, which is what the Date
                    // constructor expects.
                    _meetingInfo.setStartTime(new Date(jsonResult.getLong("StartTime")));

                    if (status != IG2MController.SESSION_STATUS_EXPIRED) {
                        // Audio Parameters
                        JSONObject audioParameters = jsonResult.getJSONObject("AudioParameters");
                        JSONObject conferenceParams = audioParameters.getJSONObject("ConferenceParams");
                        String tuiAudioMode = conferenceParams.getString("supportedModes");
                        _audioInfo.setSupportedModes(tuiAudioMode);
                        _audioInfo.setInitialMode(conferenceParams.getString("initialMode"));
                        String privMessage = conferenceParams.getString("privateMessage");
                        privMessage = privMessage.trim();
                        _audioInfo.setPrivateMessage(privMessage);

                        // If Private audio, don't parse phone numbers
                        boolean isPrivateAudio = tuiAudioMode.compareTo("Private") == 0;
                        // The comparison is exact and case-sensitive: only "Private" skips the
                        // phone numbers and tokens here, and the CommParams and VCB parsing
                        // further down.
                        if (!isPrivateAudio) {
                            /*
                             * Use the Speaker Information, falling back to the
                             * Moderator and then the Listener Information
                             */
                            JSONObject audioInfoJsonObject;
                            // ListenerInfo is required when neither SpeakerInfo nor ModeratorInfo
                            // is present.
                            if (conferenceParams.has("SpeakerInfo")) {
                                audioInfoJsonObject = conferenceParams.getJSONObject("SpeakerInfo");
                            } else if (conferenceParams.has("ModeratorInfo")) {
                                audioInfoJsonObject = conferenceParams.getJSONObject("ModeratorInfo");
                            } else {
                                audioInfoJsonObject = conferenceParams.getJSONObject("ListenerInfo");
                            }

                            // PhoneInfo holds a JSON array encoded as a string, so it is read as a
                            // string and parsed again.
                            JSONArray phoneInfoArray = new JSONArray(audioInfoJsonObject.getString("PhoneInfo"));

                            List<PhoneNumber> phoneNumbers = new LinkedList<PhoneNumber>();

                            NetworkInformation.getInstance().getNetworkCountryName();

                            // Get all phone numbers (with their descriptions)
                            int length = phoneInfoArray.length();
                            for (int i = 0; i < length; i++) {
                                PhoneNumber phoneNumber = new PhoneNumber();
                                JSONObject json = phoneInfoArray.getJSONObject(i);
                                // Every " (0)" segment is removed from the number.
                                phoneNumber.setNumber(json.getString("number").replace(" (0)", ""));

                                // set country code
                                phoneNumber.setCountryCode(json.getString("description").replace(" (toll-free)", ""));
                                // The display name keeps the full description, while the country
                                // code set just before drops the suffix. For example, "France
                                // (toll-free)" gives code "France", display name "France
                                // (toll-free)" and toll-free true.
                                phoneNumber.setCountryDisplayName(json.getString("description"));
                                phoneNumber.setTollFree(json.getString("description").contains(" (toll-free)"));

                                // Duplicates are found through PhoneNumber's own equality. A new
                                // entry whose country code contains "Default" is marked default
                                // before it is added.
                                if (!phoneNumbers.contains(phoneNumber)) {
                                    if (phoneNumber.getCountryCode().contains("Default")) {
                                        phoneNumber.setDefault();
                                        phoneNumbers.add(phoneNumber);
                                    }
                                    else {
                                        phoneNumbers.add(phoneNumber);
                                    }
                                } else {
                                    // merge duplicates into the number already listed
                                    PhoneNumber existingPN = phoneNumbers.get(phoneNumbers.indexOf(phoneNumber));
                                    // A repeated number never adds a second entry. A Default
                                    // description marks the existing entry default; otherwise the
                                    // existing entry takes the later entry's country code and
                                    // toll-free flag.
                                    if (phoneNumber.getCountryCode().contains("Default")) {
                                        existingPN.setDefault();
                                    } else {
                                        existingPN.setCountryCode(phoneNumber.getCountryCode());
                                        existingPN.setTollFree(phoneNumber.isTollFree());
                                    }
                                }
                            }
                            // The order comes from PhoneNumber's natural ordering.
                            Collections.sort(phoneNumbers);

                            _audioInfo.setPhoneNumbers(phoneNumbers);

                            // Auth tokens
                            _audioInfo.setSpeakerAuthToken(audioInfoJsonObject.getString("authToken"));
                            // authToken and accessCode come from whichever of the speaker,
                            // moderator or listener objects was chosen above, and both are
                            // required.
                            _audioInfo.setAccessCode(audioInfoJsonObject.getString("accessCode"));
                        }

                        // Set for every status that reaches this point: started, not-started and
                        // unknown.
                        _meetingInfo.setInSession(true);

                        // Only started and unknown statuses read Build and the SessionInfo object.
                        if (status != IG2MController.SESSION_STATUS_NOT_STARTED) {
                            // Build
                            _meetingInfo.setBuild(jsonResult.getInt("Build"));
                            JSONObject sessionInfoJSONObject = jsonResult.getJSONObject("SessionInfo");
                            _sessionInfo.setSessionId(sessionInfoJSONObject.getString("SessionId"));

                            /*
                             * The <RoleToken> needs to be webdecoded, base64
                             * decoded, and then the first byte stripped off.
                             */
                            String roleToken = sessionInfoJSONObject.getString("RoleToken");
                            byte[] rawToken = roleToken.getBytes();
                            byte[] decodedToken = URLUtil.decode(rawToken);
                            byte[] binToken = Base64.decode(decodedToken, Base64.DEFAULT);

                            // A token that decodes to zero bytes gives a length of -1 here, which
                            // throws and ends the parse through the outer catch.
                            byte[] binShortToken = new byte[binToken.length - 1];
                            System.arraycopy(binToken, 1, binShortToken, 0, binShortToken.length);
                            _sessionInfo.setRoleToken(binShortToken);

                            _sessionInfo.setSessionKey(sessionInfoJSONObject.getLong("SessionKey"));
                            _sessionInfo.setServerPort(sessionInfoJSONObject.getString("ServerPort"));
                            // parseBoolean is true only for "true" in any letter case, so any
                            // other string means not native.
                            _sessionInfo.setNativeEP(Boolean.parseBoolean(sessionInfoJSONObject
                                    .getString("NativeEndpoint")));
                            _sessionInfo.setAmid(sessionInfoJSONObject.getString("Amid"));
                            // Only the string "1", compared ignoring case, turns the flag on.
                            _sessionInfo.setLinkSecParam(sessionInfoJSONObject.getString("LinkSecParam")
                                    .equalsIgnoreCase("1"));
                            _sessionInfo.setSessionSecret(sessionInfoJSONObject.getString("SessionSecret"));
                            _sessionInfo.setServerIP(sessionInfoJSONObject.getString("ServerIp"));
                            _sessionInfo.setParticipantId(sessionInfoJSONObject.getInt("ParticipantId"));
                            _meetingInfo.setPasswordRequired(Boolean.valueOf(sessionInfoJSONObject
                                    .getString("PasswordRequired")));
                            // Role arrives as a string; a non-numeric value throws
                            // NumberFormatException and fails the whole parse.
                            _sessionInfo.setRole(new Integer(sessionInfoJSONObject.getString("Role")));

                            // DT is optional, so a response without it sets no delegation token.
                            if (sessionInfoJSONObject.has("DT")) {
                                String dtString = sessionInfoJSONObject.getString("DT");
                                _sessionInfo.setDelegationToken(dtString);
                            }

                            if (jsonResult.has("CommProtocolVersion")) {
                                _sessionInfo.setCommProtocolVersion(jsonResult.getInt("CommProtocolVersion"));
                            } else {
                                // When CommProtocolVersion is absent, 15 is used.
                                _sessionInfo.setCommProtocolVersion(15);
                            }

                            // Uses the same private-audio test as the phone numbers, so private
                            // sessions skip gateways, ports, codecs and VCB settings.
                            if (!isPrivateAudio) {
                                // Comm Params
                                JSONObject commParams = audioParameters.getJSONObject("CommParams");
                                JSONArray vgwList = commParams.getJSONArray("vgwList");
                                int size = vgwList.length();

                                // For each gateway entry, its ip/isp pairs become VGW objects and
                                // its ports become an integer list, and both are stored on the
                                // audio info.
                                for (int i = 0; i < size; i++) {
                                    JSONObject vgw = vgwList.getJSONObject(i);
                                    JSONArray ipIspList = vgw.getJSONArray("ipIspList");

                                    List<VGW> vgws = new ArrayList<VGW>();
                                    for (int i1 = 0; i1 < ipIspList.length(); i1++) {
                                        JSONObject ipIspJSONOBject = ipIspList.getJSONObject(i1);
                                        String ip = ipIspJSONOBject.getString("ip");
                                        String name = ipIspJSONOBject.getString("isp");
                                        VGW vgwObject = new VGW();
                                        vgwObject.setIp(ip);
                                        vgwObject.setName(name);
                                        vgws.add(vgwObject);
                                    }
                                    _audioInfo.setVgws(vgws);

                                    JSONArray portsArray = vgw.getJSONArray("ports");
                                    List<Integer> ports = new ArrayList<Integer>();
                                    for (int i2 = 0; i2 < portsArray.length(); i2++) {
                                        ports.add(portsArray.getInt(i2));
                                    }
                                    _audioInfo.setVgwPorts(ports);
                                }

                                // disableUdp is required whenever CommParams is read.
                                _audioInfo.setDisableUdp(commParams.getBoolean("disableUdp"));

                                // ConferenceParams
                                _audioInfo.setSessionCorrelationKey(conferenceParams
                                        .getString("sessionCorrelationKey"));
                                _sessionInfo.setUserId(conferenceParams.getString("userId"));
                                _audioInfo.setAudioPin(conferenceParams.getInt("audioKey"));

                                // VCB params
                                JSONObject vcbParams = conferenceParams.getJSONObject("VCBParams");
                                JSONArray codecArray = vcbParams.getJSONArray("Codec");
                                List<Codec> codecs = new ArrayList<Codec>();
                                // Codec errors are contained here: the bad entry is logged,
                                // entries parsed before it are kept, and parsing continues with
                                // the VCB settings.
                                try {
                                    for (int i = 0; i < codecArray.length(); i++) {
                                        JSONObject jsonObject = codecArray.getJSONObject(i);
                                        Codec codec = new Codec();
                                        codec.setBitrate(jsonObject.getInt("bitrate"));
                                        codec.setChannels(jsonObject.getInt("channels"));
                                        codec.setFrameLength(jsonObject.getInt("frameLength"));
                                        codec.setName(jsonObject.getString("name"));
                                        codec.setPayloadType(jsonObject.getInt("payloadType"));
                                        codec.setSamplingRate(jsonObject.getInt("samplingRate"));
                                        codecs.add(codec);
                                    }
                                } catch (Exception e) {
                                    Log.error("Error constructing codec JSON array", e);
                                }
                                _audioInfo.setCodecs(codecs);

                                JSONObject vcbObject = vcbParams.getJSONObject("VCB");
                                _audioInfo.setVCBPort(vcbObject.getInt("port"));
                                _audioInfo.setVCBIP(vcbObject.getString("ipAddr"));

                                JSONObject optionsVcbParams = vcbParams.getJSONObject("Options");
                                _audioInfo.setAsUpdates(optionsVcbParams.getBoolean("asUpdates"));
                                _audioInfo.setRtUpdates(optionsVcbParams.getBoolean("rtUpdates"));
                                _audioInfo.setDtx(optionsVcbParams.getBoolean("dtx"));
                            }

                            // Build is read a second time to ask VersionCheck whether this native
                            // build is compatible. This is the last step, so any earlier failure
                            // leaves the flag unset.
                            _meetingInfo.setBuildCompatible(VersionCheck.getInstance().isNativeVersionCompatible(
                                    jsonResult.getInt("Build")));
                        }
                    }
                }
            }

        } catch (Exception e) {
            // The original exception is only logged, so callers get an IOException without a
            // cause. The three fields keep whatever was assigned before the failure.
            Log.error("Could not construct Domain objects", e);
            throw new IOException("Could not construct Domain objects");
        }

    }

}
