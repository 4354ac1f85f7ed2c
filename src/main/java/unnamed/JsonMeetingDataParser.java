/*
 * Turns the server's meeting JSON into a meeting record, audio settings and session info, which
 * the getters read back. The textual Status becomes a numeric code that sets how far parsing goes:
 * the meeting ID for all but 8; subject, organizer and start time unless also 25, 42 or 44; audio
 * only if also not 9; session data only if also not 7. Code 44 instead maps the Error text and
 * missing parameters to a webinar status. Parsing also writes shared singleton state (in-meeting
 * flag, display name, email), and any exception becomes an IOException.
 */
package unnamed;

import android.util.Base64;
import android.webkit.URLUtil;

import com.seltaren.android.gotomeeting.net.rest.meeting.audio.AudioInfo;
import com.seltaren.universal.networking.rest.meeting.audio.Codec;
import com.seltaren.universal.networking.rest.meeting.audio.PhoneNumber;
import com.seltaren.universal.networking.rest.meeting.audio.VGW;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.MeetingStatus.Status;

public class JsonMeetingDataParser implements MeetingDataParser {
	/**
	 * Setter names do not match their contents: count holds the numeric status, timestamp the
	 * meeting ID, name the webinar registration URL, url the subject, owner the organizer, and
	 * title and description the error text and missing parameters.
	 */
	private SessionRecord meetingInfo;
	private AudioSettings audioInfo;
	private ConferenceInfo sessionInfo;

    /**
     * Maps the error reported by the server to a webinar status.
     *
     * @param error
     */
    private void mapErrorStatus(String error) {
        // Checks run in order and a later match overwrites an earlier one, e.g. description
        // "Email,First" ends as WebinarMissingFirstName, and MachineID beats every other name. An
        // error with no match sets a null type.
        Status status = null;
        if (error.equals("MissingParam")) {
            // Reads the comma-joined MissingParam list that parse stored in the description just
            // before calling here.
            String param = this.meetingInfo.getDescription();
            if (param.contains("Email")) {
                status = Status.WebinarMissingEmail;
            }
            if (param.contains("First")) {
                status = Status.WebinarMissingFirstName;
            }
            if (param.contains("Last")) {
                status = Status.WebinarMissingLastName;
            }
            if (param.contains("UserID")) {
                status = Status.WebinarMissingUserId;
            }
            if (param.contains("MachineID")) {
                status = Status.WebinarMissingMachineId;
            }
        }
        else if (error.equals("UserNotRegistered") || error.contains("UserNotFound")) {
            status = Status.WebinarNotRegistered;
        }
        else if (error.equals("DuplicateAttendee")) {
            status = Status.WebinarDuplicateAttendee;
        }
        else if (error.equals("NotSupported")) {
            status = Status.WebinarNotSupported;
        }
        meetingInfo.setType(status);
    }

	@Override
	public SessionRecord getMeetingInfo() {
        return meetingInfo;
    }

	@Override
	public void parse(Object obj) throws IOException {
		try {
			// New objects on each call, so results from an earlier parse are never mixed in; after
			// a failure they hold whatever was set before the exception.
			meetingInfo = new MeetingInfoImpl();
			audioInfo = new AudioInfo();
			sessionInfo = new SessionInfoImpl();
			JSONObject audiences;
			JSONObject conference;
			JSONObject doc = (JSONObject) obj;
			// Set before Status is read, so it is set for error responses too.
			SessionStateModel.getInstance().setInMeeting(true);
			MeetingInfoModel mInfo = MeetingInfoModelImpl
					.getInstance();
			// 10 is the code kept for any Status text not matched below; matching ignores case,
			// e.g. "ok" gives 6.
			int status = 10;
			String connectStatus = doc.getString("Status");
			if (connectStatus.equalsIgnoreCase("Ok")) {
				status = 6;
			} else if (connectStatus.equalsIgnoreCase("MeetingNotStarted")) {
				status = 7;
			} else if (connectStatus.equalsIgnoreCase("NoSuchMeeting")
					|| connectStatus.equalsIgnoreCase("InvalidMeetingId")) {
				status = 8;
			} else if (connectStatus.equalsIgnoreCase("MeetingExpired")) {
				status = 9;
			} else if (connectStatus.equalsIgnoreCase("ServerError")) {
				status = 25;
			} else if (connectStatus.equalsIgnoreCase("GlobalBrokerSession")) {
				status = 42;
			} else if (connectStatus.equalsIgnoreCase("UnableToProcess")) {
				status = 44;
			}
			meetingInfo.setCount(Integer.valueOf(status));

			// Code 8, from NoSuchMeeting or InvalidMeetingId, skips everything else and leaves
			// only the code on the record.
			if (status != 8) {
				// MeetingId is required for every other code; getLong throws when it is absent,
				// ending the parse with an IOException.
				meetingInfo.setTimestamp(Long.valueOf(doc
						.getLong("MeetingId")));

				if (doc.has("IsWebinar")) {
					meetingInfo.setLocked(Boolean.valueOf(doc
							.getBoolean("IsWebinar")));
					// Name is copied only when both First and Last are present, joined with one
					// space; both it and the email go into the shared MeetingInfoModel.
					if (doc.getBoolean("IsWebinar")) {
						if (doc.has("First") && doc.has("Last"))
							mInfo.setDisplayName(doc.getString("First") + " "
									+ doc.getString("Last"));
						if (doc.has("Email"))
							mInfo.setEmail(doc.getString("Email"));
					}
				}

				if (doc.has("WebinarRegistrationURL")) {
					meetingInfo.setName(doc.getString("WebinarRegistrationURL"));
				}

				// IsRecurring and IsImpromptu default to false when the response omits them.
				meetingInfo.setActive(false);
				meetingInfo.setHidden(Boolean.valueOf(false));
				if (doc.has("IsRecurring"))
					meetingInfo.setActive(doc.getBoolean("IsRecurring"));
				if (doc.has("IsImpromptu"))
					meetingInfo.setHidden(doc.getBoolean("IsImpromptu"));
				
				// Codes 25 and 42 stop after these flags; 44 takes the error branch below.
				if(status != 25 && status != 42) {
					if(status != 44) {
						meetingInfo.setUrl(doc.getString("Subject"));
						meetingInfo.setOwner(doc.getString("OrganizerName"));
						meetingInfo
								.setStartDate(new Date(doc.getLong("StartTime")));

						// Code 9 keeps subject, organizer and start time but reads no audio or
						// session data.
						if (status != 9) {
							// The pin stays 0 unless the non-private session branch below reads
							// audioKey.
							audioInfo.setAudioPin(new Integer(0));
							audiences = doc.getJSONObject("AudioParameters");
							conference = audiences
									.getJSONObject("ConferenceParams");
							String audioMode = conference
									.getString("supportedModes");
							audioInfo.setSupportedModes(audioMode);
							audioInfo.setInitialMode(conference
									.getString("initialMode"));
							String privateMessage = conference
									.getString("privateMessage").trim();
							audioInfo.setPrivateMessage(privateMessage);
							boolean audioPrivate = false;
							// Only the exact, case-sensitive value "Private" skips phone numbers,
							// speaker token and access code.
							if (audioMode.compareTo("Private") == 0)
								audioPrivate = true;

							if (!audioPrivate) {
								JSONObject speaker;
								// Takes the first present of SpeakerInfo, ModeratorInfo and
								// ListenerInfo; when none exists the last getJSONObject throws.
								if (conference.has("SpeakerInfo"))
									speaker = conference
											.getJSONObject("SpeakerInfo");
								else if (conference.has("ModeratorInfo"))
									speaker = conference
											.getJSONObject("ModeratorInfo");
								else
									speaker = conference
											.getJSONObject("ListenerInfo");
								// PhoneInfo is a JSON array stored inside a string, so it is
								// parsed a second time.
								JSONArray jphoneInfo = new JSONArray(
										speaker.getString("PhoneInfo"));
								final List<PhoneNumber> phoneNumberList = new LinkedList<PhoneNumber>();
								NetworkInformation.getInstance().getOrganizerName();

								final int numPhones = jphoneInfo.length();
								for (int i = 0 ; i < numPhones; ++i) {
					                final PhoneNumber phoneNumber = new PhoneNumber();
					                final JSONObject phoneObject = jphoneInfo
					                    .getJSONObject(i);
					                // Strips " (0)" from numbers and " (toll-free)" from
					                // descriptions, e.g. "Country A (toll-free)" becomes country
					                // "Country A" with tollFree true.
					                final String number = phoneObject.getString("number").replace(" (0)", "");
					                phoneNumber.setNumber(number);

					                final String description = phoneObject
					                    .getString("description").replace(" (toll-free)", "");
					                
					                phoneNumber.setCountry(description);
					                final boolean contains = phoneObject.getString("description").contains(" (toll-free)");
					                phoneNumber.setTollFree(contains);

					                // Repeats are found through PhoneNumber's equals. A new number
					                // is added, marked default if its country text contains
					                // "Default"; a repeat either marks the stored entry default or
					                // overwrites its country and toll-free flag with the later
					                // one, so each number is listed once.
					                if (!phoneNumberList.contains(phoneNumber)) {
					                    boolean contains2 = phoneNumber.getCountry().contains("Default");
					                    if (contains2) {
					                        phoneNumber.setDefault();
					                        phoneNumberList.add(phoneNumber);
					                    }
					                    else {
					                        phoneNumberList.add(phoneNumber);
					                    }
					                }
					                else {
					                    final PhoneNumber phoneNumber2 = phoneNumberList
					                        .get(phoneNumberList.indexOf(phoneNumber));
                                        final boolean contains3 = phoneNumber.getCountry().contains("Default");
					                    if (contains3) {
					                        phoneNumber2.setDefault();
					                    }
					                    else {
					            		    phoneNumber2.setCountry(phoneNumber.getCountry());
					            		    phoneNumber2.setTollFree(phoneNumber.getTollFree());
					                    }
					                }
					            }

								// Ordered by PhoneNumber's natural ordering before being handed to
								// the audio settings.
								Collections.sort(phoneNumberList);
								audioInfo.setPhoneNumbers(phoneNumberList);
								audioInfo.setSpeakerAuthToken(speaker
										.getString("authToken"));
								audioInfo.setAccessCode(speaker
										.getString("accessCode"));
							}

							// Set for every code reaching the audio step (6, 7 and 10), private
							// audio included.
							meetingInfo.setEnabled(Boolean.valueOf(true));
							// Code 7 stops here, so only 6 and 10 read Build, SessionInfo, and the
							// native-compatibility flag from VersionChecker.
							if (status != 7) {
								meetingInfo.setRetries(Integer.valueOf(doc
										.getInt("Build")));
								JSONObject info = doc
										.getJSONObject("SessionInfo");

								sessionInfo.setName(info.getString("SessionId"));

								// Drop the leading byte of the decoded role token
								byte[] encoded = URLUtil.decode(info.getString(
										"RoleToken").getBytes());
								// Flag 0 is Base64.DEFAULT; the token text is URL-decoded first,
								// then Base64-decoded, e.g. 33 decoded bytes give a 32-byte
								// certificate.
								byte[] decoded = Base64.decode(encoded, 0);
								byte[] roleToken = new byte[decoded.length - 1];
								System.arraycopy(decoded, 1, roleToken, 0,
										roleToken.length);
								sessionInfo.setCertificate(roleToken);

								// Session values go into setters named for other things:
								// SessionKey to meetingId, ServerPort to version, NativeEndpoint
								// to autoStart (true only for "true", any case), Amid to
								// organizer, LinkSecParam to recording (true only for "1").
								sessionInfo.setMeetingId(Long.valueOf(info
										.getLong("SessionKey")));
								sessionInfo.setVersion(info
										.getString("ServerPort"));
								sessionInfo
										.setAutoStart(Boolean.valueOf(Boolean
												.parseBoolean(info
														.getString("NativeEndpoint"))));
								sessionInfo.setOrganizer(info.getString("Amid"));
								sessionInfo.setRecording(Boolean.valueOf(info
										.getString("LinkSecParam")
										.equalsIgnoreCase("1")));
								// secret
								sessionInfo.setHost(info
										.getString("SessionSecret"));
								// ip
								sessionInfo.setDescription(info
										.getString("ServerIp"));
								// numericId
								sessionInfo
										.setTimeout(Integer.valueOf(info.getInt("ParticipantId")));
								meetingInfo.setRecording(new Boolean(info.getString(
										"PasswordRequired")).booleanValue());
								// PasswordRequired and Role arrive as strings; the former is true
								// only for "true" ignoring case, the latter must be a decimal
								// number or the Integer constructor throws.
								sessionInfo.setRetries(new Integer(info.getString("Role")));
								// DT is optional; when present it becomes a DelegationAuthToken
								// created with the flag true.
								if (info.has("DT")) {
									sessionInfo.setAuthToken(new DelegationAuthToken(
											info.getString("DT"), true));
								}
								// CommProtocolVersion is read from the top-level document, not
								// from SessionInfo.
								if (doc.has("CommProtocolVersion")) {
		                            sessionInfo.setQuality(Integer.valueOf(doc
		                                    .getInt("CommProtocolVersion")));
		                        }
		                        else {
		                            // Default protocol version when the response has none
		                            sessionInfo.setQuality(Integer
		                                .valueOf(15));
		                        }
		                        
		                        // Gateways, codecs, the VCB address and the conference user ID and
		                        // token are read only when audio is not private.
		                        if (!audioPrivate) {
									// Audio Info
									JSONObject params = audiences
											.getJSONObject("CommParams");
									JSONArray vgwList = params
											.getJSONArray("vgwList");
									int j = 0;
									int k = 0;
									// Each vgwList entry replaces the gateway and port lists on
									// the audio settings, so only the last entry's values remain
									// afterwards.
									while (k < vgwList.length()) {
										JSONObject vgw = vgwList
												.getJSONObject(k);
										JSONArray ipIspList = vgw
												.getJSONArray("ipIspList");
										List<VGW> gateways = new ArrayList<VGW>();
										j = 0;
										while (j < ipIspList.length()) {
											JSONObject ipIsp = ipIspList
													.getJSONObject(j);
											VGW vg = new VGW();
											vg.setIp(ipIsp.getString("ip"));
											vg.setName(ipIsp.getString("isp"));
											gateways.add(vg);

											++j;
										}
										audioInfo.setVgws(gateways);

										JSONArray ports = vgw
												.getJSONArray("ports");
										List<Integer> portList = new ArrayList<Integer>();
										j = 0;
										while (j < ports.length()) {
											portList.add(Integer.valueOf(ports
													.getInt(j)));
											j++;
										}
										audioInfo.setVgwPorts(portList);
										++k;
									}
									audioInfo.setDisableUdp(params
											.getBoolean("disableUdp"));
									// correlation
									audioInfo.setSessionCorrelationKey(conference
											.getString("sessionCorrelationKey"));
									// userId and the conference authToken go into the session
									// info's email and timezone fields.
									sessionInfo.setEmail(conference
											.getString("userId"));
									sessionInfo.setTimezone(conference
											.getString("authToken"));
									audioInfo.setAudioPin(conference
											.getInt("audioKey"));
									JSONObject vcb = conference
											.getJSONObject("VCBParams");
									JSONArray codecs = vcb
											.getJSONArray("Codec");
									List<Codec> codecList = new ArrayList<Codec>();
									// A malformed codec is only logged; codecs parsed before it
									// are kept and parsing carries on with the VCB address.
									try {
										j = 0;
										while (j < codecs.length()) {
											JSONObject codec1 = codecs
													.getJSONObject(j);
											Codec codec = new Codec();
											codec.setBitrate(codec1
													.getInt("bitrate"));
											codec.setChannels(codec1
													.getInt("channels"));
											codec.setFrameLength(codec1
													.getInt("frameLength"));
											codec.setName(codec1
													.getString("name"));
											codec.setPayloadType(codec1
													.getInt("payloadType"));
											codec.setSamplingRate(codec1
													.getInt("samplingRate"));
											codecList.add(codec);
											j++;
										}
									} catch (Exception e) {
										Log2.error("Error constructing codec JSON array", e);
									}
									audioInfo.setCodecs(codecList);
									JSONObject vcbAddress = vcb
											.getJSONObject("VCB");
									audioInfo.setVCBPort(vcbAddress
											.getInt("port"));
									audioInfo.setVCBIP(vcbAddress
											.getString("ipAddr"));
									// options
									JSONObject options = vcb
											.getJSONObject("Options");
									audioInfo.setAsUpdates(options
											.getBoolean("asUpdates"));
									audioInfo.setRtUpdates(options
											.getBoolean("rtUpdates"));
									audioInfo.setDtx(options
											.getBoolean("dtx"));
								}
								// determines if native or other version
								meetingInfo.setPublic(Boolean.valueOf(VersionChecker
										.getInstance().isNativeVersionCompatible(
												Integer.valueOf(doc.getInt("Build")))));
							}
						}
					}else 
					{
						// Code 44: the Error text goes to the title, and the MissingParam array,
						// comma-joined with quotes removed, goes to the description, e.g.
						// ["Email","First"] becomes Email,First, which mapErrorStatus then reads.
						meetingInfo.setTitle(doc.getString("Error"));
						if(doc.has("MissingParam")) {
						    final JSONArray missingParam = doc.getJSONArray("MissingParam");
							meetingInfo.setDescription(missingParam.join(",").replace("\"", ""));
						}
						
						mapErrorStatus(doc.getString("Error"));
						
					}
				} 
				
			}
		} catch (Exception e) {
			Log2.error("Could not construct Domain objects", e);
			// Every failure, missing keys and bad casts included, surfaces as this IOException;
			// its cause is only logged.
			throw new IOException("Could not construct Domain objects");
		}
	}

	@Override
	public AudioSettings getAudioInfo() {
        return audioInfo;
    }

	@Override
	public ConferenceInfo getSessionInfo() {
        return sessionInfo;
    }
}
