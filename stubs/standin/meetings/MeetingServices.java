/*
 * Stand-in, not the real service: a small working replacement of the meeting web services that the
 * app calls (account status and organizer settings; meetings listed, scheduled, updated, deleted,
 * started, created on the spot, stopped and joined, each join with its own audio PIN and VoIP
 * parameters; session info with the collaboration server's address; webinar info, audio (a
 * running one's with the same PIN and VoIP parameters as a meeting join's), registration,
 * registrant details, e-mail check and machine id; dial-out calls; video session; service
 * resolver (and the legacy broker's lookup, which holds no meetings); store and build info for the
 * version check; log and telemetry posts). An HTTP server
 * on 127.0.0.1 that answers each call from what it is sent and what it holds. The app reaches it
 * through its environment setting (G2MSharedPreferences and COLServicesURL pointed at url()).
 */
package standin.meetings;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import standin.collab.CollabServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingServices {

    /** The signed-in organizer's account, as the account status and settings calls report it. */
    public static class Organizer {
        public long organizerKey = 300000001L;
        public String firstName = "Olive";
        public String lastName = "Organizer";
        public String email = "olive@example.test";
        public boolean meetingEnabled = true;
        public boolean webinarEnabled = true;
        public boolean nativeEndpointDisabled = false;
        public int nativeEPVersion = 700;
        public String preferredCountry = "US";
        public List<String> tollCountries = new ArrayList<String>(List.of("US", "GB", "DE"));
        public List<String> tollFreeCountries = new ArrayList<String>(List.of("US"));
    }

    /** A meeting the organizer holds, with its session while one runs. */
    public static class Meeting {
        public long meetingId;
        public String subject;
        public String meetingType;
        public String start;
        public String end;
        public JSONObject audio = new JSONObject();
        public boolean passwordRequired;
        public Session session;
    }

    /** A running session, with the collaboration server it runs on. */
    public static class Session {
        public String sessionId;
        public String sessionSecret;
        public int commProtocolVersion;
        public int videoProtocolVersion;
        public String organizerToken;
        public String attendeeToken;
        public String delegationToken;
        public final List<JSONObject> attendees = new ArrayList<JSONObject>();
        /** the audio PINs handed to those who joined, one each */
        public final List<Integer> audioPins = new ArrayList<Integer>();
    }

    /** A webinar the organizer has set up on the webinar side, with its registrants. */
    public static class Webinar {
        public String webinarKey;
        public String webinarId;
        public String subject;
        public Date start;
        public Date end;
        public boolean approvalRequired;
        public boolean impromptu;
        public Session session;
        public final Map<String, JSONObject> registrants = new LinkedHashMap<String, JSONObject>();
        /** attendee id to the machine it joined from */
        public final Map<String, String> machines = new HashMap<String, String>();
    }

    private static final int DIALOUT_LIMIT = 3;
    /** The port that the voice bridge and gateways are said to listen on. */
    private static final int VOICE_PORT = 5060;

    public final Organizer organizer = new Organizer();
    private final Map<Long, Meeting> _meetings = new LinkedHashMap<Long, Meeting>();
    private final Map<String, Webinar> _webinars = new LinkedHashMap<String, Webinar>();
    private final Map<String, JSONObject> _videoSessions = new HashMap<String, JSONObject>();
    private final Map<String, Integer> _callsPerMeeting = new HashMap<String, Integer>();
    private final List<JSONObject> _calls = new ArrayList<JSONObject>();
    private final List<String> _logs = new ArrayList<String>();
    private final List<String> _telemetry = new ArrayList<String>();
    private final JSONArray _buildMappings = new JSONArray();
    private JSONObject _storeInfo;
    private String _collabHost = "127.0.0.1";
    private int _collabPort = 0;
    private CollabServer _collabServer;
    private Predicate<String> _tokenCheck = token -> token != null && !token.isEmpty();
    private long _nextMeetingId = 412000001L;
    private long _nextKey = 1;
    private HttpServer _server;

    /** Starts a server on 127.0.0.1 on a free port. */
    public static MeetingServices start() throws IOException {
        MeetingServices services = new MeetingServices();
        services._server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        services._server.createContext("/", services::handle);
        services._server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-meetings");
            t.setDaemon(true);
            return t;
        }));
        services._server.start();
        services.setStoreInfo("1.0", false, 1);
        services.addBuildMapping(1, 0, 20, 1);
        return services;
    }

    public String url() {
        return "http://127.0.0.1:" + _server.getAddress().getPort();
    }

    public void stop() {
        _server.stop(0);
    }

    /** The collaboration server that session info hands out. */
    public synchronized void setCollaborationServer(String host, int port) {
        _collabHost = host;
        _collabPort = port;
    }

    /** The collaboration server that the sessions run on (its TLS port): an ended session is shut down there. */
    public synchronized void setCollaborationServer(CollabServer collab) {
        _collabServer = collab;
        setCollaborationServer(collab.getAddress(), collab.getTlsPort());
    }

    /** Which bearer tokens the service accepts (by default any non-empty one). */
    public synchronized void setTokenCheck(Predicate<String> tokenCheck) {
        _tokenCheck = tokenCheck;
    }

    /** What the app store offers: its version, whether it must be installed, the oldest native build it works with. */
    public synchronized void setStoreInfo(String version, boolean forceUpgrade, int minCompatibleNativeEPVersion) {
        try {
            _storeInfo = new JSONObject().put("version", version).put("forceUpgrade", forceUpgrade)
                    .put("mobileAppStoreURL", "market://details?id=com.seltaren.android.gotomeeting")
                    .put("minCompatibleNativeEPVersion", Integer.toString(minCompatibleNativeEPVersion))
                    .put("isDialoutEnabled", true).put("isCameraSharingEnabled", true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Maps a range of native builds (end below start: open-ended) to the protocol versions they speak. */
    public synchronized void addBuildMapping(int startBuild, int endBuild, int commProtocolVersion, int videoProtocolVersion) {
        try {
            _buildMappings.put(new JSONObject().put("startBuildNumber", startBuild).put("endBuildNumber", endBuild)
                    .put("commProtocolVersion", commProtocolVersion).put("videoProtocolVersion", videoProtocolVersion));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets up a webinar on the webinar side (the app only joins webinars). */
    public synchronized Webinar addWebinar(String subject, Date start, Date end, boolean approvalRequired) {
        Webinar webinar = new Webinar();
        webinar.webinarKey = Long.toString(800000000L + _nextKey++);
        webinar.webinarId = Long.toString(_nextMeetingId++);
        webinar.subject = subject;
        webinar.start = start;
        webinar.end = end;
        webinar.approvalRequired = approvalRequired;
        _webinars.put(webinar.webinarKey, webinar);
        return webinar;
    }

    /** The organizer (or panelist) starts the webinar's session. */
    public synchronized void startWebinar(Webinar webinar) {
        webinar.session = newSession(20, 1);
    }

    public synchronized Meeting meeting(long meetingId) {
        return _meetings.get(meetingId);
    }

    public synchronized List<Meeting> meetings() {
        return new ArrayList<Meeting>(_meetings.values());
    }

    public synchronized List<JSONObject> calls() {
        return new ArrayList<JSONObject>(_calls);
    }

    public synchronized List<String> logs() {
        return new ArrayList<String>(_logs);
    }

    public synchronized List<String> telemetry() {
        return new ArrayList<String>(_telemetry);
    }

    // ------------------------------------------------------------------------------------------

    private static final class Reply {
        final int code;
        final String body;

        Reply(int code, Object body) {
            this.code = code;
            this.body = body == null ? "" : body.toString();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String body = read(exchange.getRequestBody());
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                reply = route(exchange.getRequestMethod(), path, query, auth, body);
            }
        } catch (JSONException e) {
            reply = new Reply(400, "{\"errors\":[{\"field\":\"\",\"message\":\"malformed JSON\"}]}");
        } catch (RuntimeException e) {
            reply = new Reply(500, "{\"error\":\"" + e + "\"}");
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        if (exchange.getRequestMethod().equals("HEAD") || reply.code == 204 || bytes.length == 0) {
            exchange.sendResponseHeaders(reply.code, -1);
        } else {
            exchange.sendResponseHeaders(reply.code, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
        }
        exchange.close();
    }

    private Reply route(String method, String path, Map<String, String> query, String auth, String body)
            throws JSONException {
        String[] p = path.replaceAll("/+$", "").split("/");
        boolean slash = path.endsWith("/");
        // global meeting service
        if (path.equals("/rest/2/options/") && method.equals("GET")) {
            return authorized(auth) ? new Reply(200, options()) : new Reply(403, null);
        }
        if (path.equals("/meeting/rest/2/settings/") && method.equals("GET")) {
            return authorized(auth) ? new Reply(200, settings()) : new Reply(403, null);
        }
        if (path.startsWith("/meeting/rest/2/meetings")) {
            return meetings(method, p, slash, auth, body);
        }
        if (p.length == 6 && path.startsWith("/meeting/rest/sessions/") && p[5].equals("attendees")) {
            Session session = sessionByKey(p[4]);
            return session == null ? new Reply(404, null) : addAttendee(session, new JSONObject(body));
        }
        // legacy broker: it holds no meetings, so the resolver goes on to the global one
        if (path.startsWith("/meeting/getInfo/") && method.equals("GET")) {
            return new Reply(200, new JSONObject().put("Status", "NoSuchMeeting"));
        }
        // mobile service: service resolver, store and build info
        if (p.length == 4 && path.startsWith("/g2m/sessioninfo/") && method.equals("GET")) {
            return resolve(p[3]);
        }
        if (path.equals("/g2m/android")) {
            return new Reply(200, _storeInfo);
        }
        if (path.equals("/g2m/buildMappings")) {
            return new Reply(200, _buildMappings);
        }
        // webinar service
        if (path.startsWith("/api/webinars")) {
            return webinars(method, p, query, body);
        }
        // dial-out, video, logging
        if (path.equals("/v1/calls") && method.equals("POST")) {
            return dialout(new JSONObject(body));
        }
        if (path.startsWith("/video-service/api/video/session")) {
            return video(method, p, auth, body);
        }
        if (path.equals("/log") && method.equals("POST")) {
            _logs.add(new JSONObject(body).toString());
            return new Reply(200, null);
        }
        if (path.equals("/report") && method.equals("POST")) {
            _telemetry.add(body);
            return new Reply(200, null);
        }
        return new Reply(404, "{\"error\":\"no such resource\"}");
    }

    // ------------------------------------------------------------------------------------------
    // meetings

    private Reply meetings(String method, String[] p, boolean slash, String auth, String body) throws JSONException {
        // p = ["", "meeting", "rest", "2", "meetings", id?, "session"?]
        if (p.length == 5) {
            if (!authorized(auth)) {
                return new Reply(403, null);
            }
            if (method.equals("GET")) {
                JSONArray list = new JSONArray();
                for (Meeting meeting : _meetings.values()) {
                    JSONObject json = meetingJson(meeting);
                    if (meeting.session != null) {
                        json.put("screenSharing", sessionJson(meeting.session, true));
                    }
                    list.put(json);
                }
                return new Reply(200, list);
            }
            if (method.equals("POST")) {
                return schedule(new JSONObject(body));
            }
            return new Reply(405, null);
        }
        Meeting meeting = parseId(p[5]) == null ? null : _meetings.get(parseId(p[5]));
        if (p.length == 6 && method.equals("GET") && !slash) {
            // the join: open to attendees, the organizer also gets the organizer token
            if (meeting == null) {
                return new Reply(404, "{\"error\":\"NoSuchMeeting\"}");
            }
            return new Reply(200, joinJson(meeting, authorized(auth)));
        }
        if (!authorized(auth)) {
            return new Reply(403, null);
        }
        if (meeting == null) {
            return new Reply(404, "{\"error\":\"NoSuchMeeting\"}");
        }
        if (p.length == 6) {
            switch (method) {
            case "GET":
                return new Reply(200, meetingJson(meeting));
            case "PUT":
                return update(meeting, new JSONObject(body));
            case "DELETE":
                _meetings.remove(meeting.meetingId);
                return new Reply(204, null);
            default:
                return new Reply(405, null);
            }
        }
        if (p.length == 7 && p[6].equals("session")) {
            if (method.equals("POST")) {
                if (meeting.session != null) {
                    return new Reply(303, null);
                }
                if (otherSessionRunning(meeting)) {
                    return new Reply(409, "{\"error\":\"another session is in progress\"}");
                }
                JSONObject request = new JSONObject(body);
                meeting.session = newSession(protocol(request, "screenSharing", "commProtocolVersion"),
                        protocol(request, "video", "protocolVersion"));
                return new Reply(201, joinJson(meeting, true));
            }
            if (method.equals("DELETE")) {
                if (meeting.session == null) {
                    return new Reply(404, "{\"error\":\"not in session\"}");
                }
                if (_collabServer != null) {
                    // the end is accepted (202) and carried out after the answer: the session is
                    // shut down at the collaboration server a moment later
                    final CollabServer collab = _collabServer;
                    final long sessionId = Long.parseLong(meeting.session.sessionId);
                    Thread end = new Thread(() -> {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            return;
                        }
                        collab.endSession(sessionId);
                    }, "standin-end-session");
                    end.setDaemon(true);
                    end.start();
                }
                meeting.session = null;
                if ("impromptu".equals(meeting.meetingType)) {
                    _meetings.remove(meeting.meetingId);
                }
                return new Reply(202, null);
            }
        }
        return new Reply(405, null);
    }

    private Reply schedule(JSONObject request) throws JSONException {
        String type = request.optString("meetingType", "");
        if (!type.equals("scheduled") && !type.equals("recurring") && !type.equals("impromptu")) {
            return badRequest("meetingType", "unknown meeting type");
        }
        Meeting meeting = new Meeting();
        meeting.meetingType = type;
        Reply error = apply(meeting, request);
        if (error != null) {
            return error;
        }
        if (type.equals("impromptu")) {
            if (otherSessionRunning(meeting)) {
                return new Reply(409, "{\"error\":\"another session is in progress\"}");
            }
            meeting.session = newSession(protocol(request, "screenSharing", "commProtocolVersion"),
                    protocol(request, "video", "protocolVersion"));
        }
        meeting.meetingId = _nextMeetingId++;
        _meetings.put(meeting.meetingId, meeting);
        return new Reply(201, type.equals("impromptu") ? joinJson(meeting, true) : meetingJson(meeting));
    }

    private Reply update(Meeting meeting, JSONObject request) throws JSONException {
        Meeting changed = new Meeting();
        changed.meetingType = request.optString("meetingType", meeting.meetingType);
        changed.subject = meeting.subject;
        changed.audio = meeting.audio;
        Reply error = apply(changed, request);
        if (error != null) {
            return error;
        }
        meeting.meetingType = changed.meetingType;
        meeting.subject = changed.subject;
        meeting.start = changed.start;
        meeting.end = changed.end;
        meeting.audio = changed.audio;
        return new Reply(204, null);
    }

    /** Checks and copies what a schedule or update request sends; a 400 naming the field on error. */
    private Reply apply(Meeting meeting, JSONObject request) throws JSONException {
        if (request.has("subject")) {
            String subject = request.getString("subject");
            if (subject.trim().isEmpty() || subject.length() > 128) {
                return badRequest("subject", "subject must have 1 to 128 characters");
            }
            meeting.subject = subject;
        }
        if (meeting.meetingType.equals("scheduled")) {
            Date start = parseTime(request.optString("scheduledStartTime", null));
            Date end = parseTime(request.optString("scheduledEndTime", null));
            if (start == null) {
                return badRequest("scheduledStartTime", "a start time is required");
            }
            if (end == null || !end.after(start)) {
                return badRequest("scheduledEndTime", "the end must come after the start");
            }
            meeting.start = iso(start);
            meeting.end = iso(end);
        } else {
            meeting.start = null;
            meeting.end = null;
        }
        if (request.has("audio")) {
            JSONObject audio = request.getJSONObject("audio");
            String audioType = audio.optString("audioType", "voipAndPstn");
            if (audioType.equals("private") && audio.optString("privateMessage", "").trim().isEmpty()) {
                return badRequest("audio.privateMessage", "a private conference needs its dial-in text");
            }
            meeting.audio = audio;
        }
        return null;
    }

    private boolean otherSessionRunning(Meeting meeting) {
        for (Meeting other : _meetings.values()) {
            if (other != meeting && other.session != null) {
                return true;
            }
        }
        return false;
    }

    private JSONObject meetingJson(Meeting meeting) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("meetingId", meeting.meetingId);
        json.put("subject", meeting.subject == null ? "" : meeting.subject);
        json.put("meetingType", meeting.meetingType);
        if (meeting.start != null) {
            json.put("scheduledStartTime", meeting.start);
            json.put("scheduledEndTime", meeting.end);
        }
        json.put("inSession", meeting.session != null);
        json.put("passwordRequired", meeting.passwordRequired);
        json.put("organizerKey", organizer.organizerKey);
        json.put("organizer", new JSONObject().put("firstName", organizer.firstName)
                .put("lastName", organizer.lastName).put("email", organizer.email));
        json.put("audio", audioJson(meeting.audio, meeting.meetingId));
        return json;
    }

    private JSONObject joinJson(Meeting meeting, boolean asOrganizer) throws JSONException {
        JSONObject json = meetingJson(meeting);
        json.put("nativeEndpointDisabled", organizer.nativeEndpointDisabled);
        if (meeting.session != null) {
            json.put("screenSharing", sessionJson(meeting.session, asOrganizer));
            JSONObject video = new JSONObject().put("sessionId", "vcs-" + meeting.session.sessionId)
                    .put("logonServers", new JSONArray().put(_collabHost))
                    .put("participantToken", meeting.session.attendeeToken);
            // the organizer also gets the token that moderates the video session
            json.put("video", asOrganizer ? video.put("moderatorToken", meeting.session.organizerToken) : video);
            if (json.getJSONObject("audio").getString("audioType").toLowerCase(Locale.US).contains("voip")) {
                voipParameters(json.getJSONObject("audio"), meeting.session);
            }
        }
        return json;
    }

    /**
     * What one who joins a running session needs for internet audio: an audio PIN of its own (which
     * also ties a phone leg to the attendee), its VoIP ticket, the voice conference bridge and the
     * voice gateways, on the machine the sessions run on. No voice server listens there: the
     * engine behind the app is a stand-in too.
     */
    private void voipParameters(JSONObject audio, Session session) throws JSONException {
        int pin = 100 + session.audioPins.size();
        session.audioPins.add(pin);
        String ticket = Base64.getEncoder().encodeToString((session.sessionId + ":" + pin).getBytes(StandardCharsets.UTF_8));
        JSONArray codecs = new JSONArray()
                .put(new JSONObject().put("name", "SPEEX-WB").put("payloadType", 107).put("frameLength", 20)
                        .put("samplingRate", 16000).put("bitrate", 24000).put("channels", 1))
                .put(new JSONObject().put("name", "iLBC").put("payloadType", 97).put("frameLength", 30)
                        .put("samplingRate", 8000).put("bitrate", 13333).put("channels", 1));
        JSONObject bridge = new JSONObject().put("activeSpeakerUpdates", true).put("realTimeUpdates", true)
                .put("discontinuousTransmission", false).put("codecs", codecs)
                .put("frontEndProcessors", new JSONArray().put(new JSONObject().put("ipAddress", _collabHost)
                        .put("ports", new JSONArray().put(VOICE_PORT))));
        audio.put("connectionParameters", new JSONObject().put("audioPin", pin).put("voipTicket", ticket)
                .put("voiceConferenceBridge", bridge));
        audio.put("voiceGateway", new JSONObject().put("udpEnabled", true).put("servers", new JSONArray()
                .put(new JSONObject().put("ipAddress", _collabHost).put("name", "gateway")
                        .put("ports", new JSONArray().put(VOICE_PORT)))));
    }

    /** The audio part: the numbers of the countries chosen, and the access code of the conference. */
    private JSONObject audioJson(JSONObject requested, long conferenceId) throws JSONException {
        String audioType = requested.optString("audioType", "voipAndPstn");
        JSONObject audio = new JSONObject();
        audio.put("audioType", audioType);
        if (audioType.equals("private")) {
            audio.put("privateMessage", requested.optString("privateMessage", ""));
            return audio;
        }
        String accessCode = Long.toString(conferenceId % 1000000000L);
        audio.put("accessCodes", new JSONObject().put("moderator", accessCode).put("speaker", accessCode)
                .put("listener", accessCode));
        if (!audioType.equals("voip")) {
            JSONArray numbers = new JSONArray();
            addNumbers(numbers, requested.optJSONArray("tollCountries"), organizer.tollCountries, false);
            addNumbers(numbers, requested.optJSONArray("tollFreeCountries"), organizer.tollFreeCountries, true);
            audio.put("phoneNumbers", numbers);
        }
        return audio;
    }

    private void addNumbers(JSONArray numbers, JSONArray chosen, List<String> fallback, boolean tollFree) throws JSONException {
        List<String> countries = new ArrayList<String>();
        if (chosen != null) {
            for (int i = 0; i < chosen.length(); i++) {
                countries.add(chosen.getString(i));
            }
        } else if (!tollFree) {
            countries.add(organizer.preferredCountry);
        }
        for (String country : countries) {
            // a number per country, made from the country's letters
            int digits = Math.abs((country + tollFree).hashCode()) % 10000;
            String number = (tollFree ? "+1 800 555 " : "+1 555 010 ") + String.format(Locale.US, "%04d", digits);
            numbers.put(new JSONObject().put("country", country).put("tollFree", tollFree).put("number", number));
        }
    }

    private Session newSession(int commProtocolVersion, int videoProtocolVersion) {
        Session session = new Session();
        session.sessionId = Long.toString(5000000L + _nextKey++);
        session.sessionSecret = UUID.randomUUID().toString().replace("-", "");
        session.commProtocolVersion = commProtocolVersion;
        session.videoProtocolVersion = videoProtocolVersion;
        session.organizerToken = "org-" + UUID.randomUUID();
        session.attendeeToken = "att-" + UUID.randomUUID();
        session.delegationToken = "dt-" + UUID.randomUUID();
        return session;
    }

    private JSONObject sessionJson(Session session, boolean asOrganizer) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("sessionId", session.sessionId);
        json.put("sessionSecret", session.sessionSecret);
        json.put("commProtocolVersion", session.commProtocolVersion);
        json.put("nativeEPVersion", organizer.nativeEPVersion);
        json.put("attendeeRoleToken", session.attendeeToken);
        if (asOrganizer) {
            json.put("organizerToken", session.organizerToken);
            json.put("delegationToken", session.delegationToken);
        }
        JSONObject server = new JSONObject().put("ipAddress", _collabHost).put("name", "collaboration")
                .put("dnsName", _collabHost).put("ports", new JSONArray().put(_collabPort));
        json.put("stripeMembers", new JSONArray().put(new JSONObject().put("participantId", CollabServer.SERVER_ID)
                .put("servers", new JSONArray().put(server))));
        return json;
    }

    private Session sessionByKey(String sessionId) {
        for (Meeting meeting : _meetings.values()) {
            if (meeting.session != null && meeting.session.sessionId.equals(sessionId)) {
                return meeting.session;
            }
        }
        for (Webinar webinar : _webinars.values()) {
            if (webinar.session != null && webinar.session.sessionId.equals(sessionId)) {
                return webinar.session;
            }
        }
        return null;
    }

    /** The attendee's details (participantId, name, email; a webinar's also sourceIp) as the app sends them, unwrapped. */
    private Reply addAttendee(Session session, JSONObject attendee) {
        session.attendees.add(attendee);
        return new Reply(200, null);
    }

    /** Webinar ids go to the webinar service; the rest of the nine-digit id space is the meeting service's. */
    private Reply resolve(String id) throws JSONException {
        String digits = id.replace("-", "");
        for (Webinar webinar : _webinars.values()) {
            if (webinar.webinarId.equals(digits)) {
                return new Reply(200, new JSONObject().put("type", "G2W1"));
            }
        }
        if (digits.matches("\\d{9}")) {
            return new Reply(200, new JSONObject().put("type", "ISL1"));
        }
        return new Reply(404, "{\"error\":\"NoSuchMeeting\"}");
    }

    private JSONObject options() throws JSONException {
        return new JSONObject().put("meetingEnabled", organizer.meetingEnabled).put("allowFreeConfCall", true)
                .put("webinarEnabled", organizer.webinarEnabled).put("syncReminders", true)
                .put("allowChatAndQADisabled", false).put("corporateAccount", false).put("trainingEnabled", false)
                .put("allowChatDisabled", false).put("allowControlDisabled", false).put("attendeeListDisabled", false)
                .put("recordMeetingDisabled", false).put("organizerPromotionDisabled", false)
                .put("nativeEndpointDisabled", organizer.nativeEndpointDisabled).put("sightboardEnabled", false)
                .put("email", organizer.email);
    }

    private JSONObject settings() throws JSONException {
        JSONObject audio = new JSONObject();
        audio.put("defaultModes", new JSONArray().put("VOIP").put("TOLL"));
        audio.put("allowedModes", new JSONArray().put("VOIP").put("TOLL").put("TOLLFREE").put("PRIVATE"));
        audio.put("defaultTollCountries", new JSONArray().put(organizer.preferredCountry));
        audio.put("allowedTollCountries", new JSONArray(organizer.tollCountries));
        audio.put("defaultTollFreeCountries", new JSONArray());
        audio.put("allowedTollFreeCountries", new JSONArray(organizer.tollFreeCountries));
        audio.put("preferredCountry", organizer.preferredCountry);
        audio.put("defaultModeratorPrivateMessage", "");
        return new JSONObject().put("nativeEPVersion", organizer.nativeEPVersion).put("historyRetentionDays", 30)
                .put("locale", "en_US").put("timeZone", "UTC").put("audio", audio);
    }

    // ------------------------------------------------------------------------------------------
    // webinars

    private Reply webinars(String method, String[] p, Map<String, String> query, String body) throws JSONException {
        // p = ["", "api", "webinars", key?, part?, ...]
        if (p.length == 3) {
            String id = query.get("id");
            for (Webinar webinar : _webinars.values()) {
                if (id != null && webinar.webinarId.equals(id.replace("-", ""))) {
                    return new Reply(200, webinarJson(webinar));
                }
            }
            return new Reply(404, null);
        }
        Webinar webinar = _webinars.get(p[3]);
        if (webinar == null) {
            return new Reply(404, "{\"error\":\"NoSuchWebinar\"}");
        }
        if (p.length == 4) {
            return new Reply(200, webinarJson(webinar));
        }
        switch (p[4]) {
        case "registrants":
            if (method.equals("POST")) {
                return register(webinar, new JSONObject(body));
            }
            JSONObject registrant = findRegistrant(webinar, query.get("email"), query.get("registrantId"));
            return registrant == null ? new Reply(404, null) : new Reply(200, registrant);
        case "attendees":
            if (p.length == 8 && p[6].equals("machines") && method.equals("PUT")) {
                return registerMachine(webinar, p[5], p[7]);
            }
            if (p.length == 5 && method.equals("POST")) {
                return webinar.session == null ? new Reply(404, null)
                        : addAttendee(webinar.session, new JSONObject(body));
            }
            return new Reply(405, null);
        case "audioConnection":
            JSONObject audio = audioJson(new JSONObject().put("audioType", "voipAndPstn"), Long.parseLong(webinar.webinarId));
            if (webinar.session != null) {
                // a webinar's conference always has internet audio: the join gets its own PIN
                voipParameters(audio, webinar.session);
            }
            return new Reply(200, audio);
        case "sessionInfo":
            return webinar.session == null ? new Reply(404, null) : new Reply(200, sessionJson(webinar.session, false));
        default:
            return new Reply(404, null);
        }
    }

    private JSONObject webinarJson(Webinar webinar) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return new JSONObject().put("webinarKey", webinar.webinarKey).put("webinarID", webinar.webinarId)
                .put("subject", webinar.subject).put("organizerKey", organizer.organizerKey)
                .put("organizerName", organizer.firstName + " " + organizer.lastName)
                .put("inSession", webinar.session != null).put("impromptu", webinar.impromptu)
                .put("isPasswordProtected", false)
                .put("registrationUrl", url() + "/register/" + webinar.webinarKey)
                .put("times", new JSONArray().put(new JSONObject().put("startTime", format.format(webinar.start))
                        .put("endTime", format.format(webinar.end))));
    }

    private Reply register(Webinar webinar, JSONObject request) throws JSONException {
        String first = request.optString("firstName", "");
        String last = request.optString("lastName", "");
        String email = request.optString("email", "");
        if (first.isEmpty() || last.isEmpty() || email.isEmpty()) {
            return new Reply(406, null);
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return new Reply(403, "{\"error\":\"invalid email\"}");
        }
        if (findRegistrant(webinar, email, null) != null) {
            return new Reply(409, null);
        }
        String key = Long.toString(900000000L + _nextKey++);
        JSONObject registrant = new JSONObject().put("registrantKey", key).put("attendeeId", "a" + key)
                .put("firstName", first).put("lastName", last).put("email", email)
                .put("status", webinar.approvalRequired ? "WAITING" : "APPROVED")
                .put("joinUrl", url() + "/join/" + webinar.webinarKey + "/" + key);
        webinar.registrants.put(key, registrant);
        return new Reply(201, registrant);
    }

    private JSONObject findRegistrant(Webinar webinar, String email, String attendeeId) throws JSONException {
        for (JSONObject registrant : webinar.registrants.values()) {
            if ((email != null && registrant.getString("email").equalsIgnoreCase(email))
                    || (attendeeId != null && registrant.getString("attendeeId").equals(attendeeId))) {
                return registrant;
            }
        }
        return null;
    }

    private Reply registerMachine(Webinar webinar, String attendeeId, String machineId) throws JSONException {
        if (findRegistrant(webinar, null, attendeeId) == null || webinar.session == null) {
            return new Reply(404, null);
        }
        String known = webinar.machines.get(attendeeId);
        if (known != null && !known.equals(machineId)) {
            return new Reply(409, "{\"error\":\"attendee already joined from another machine\"}");
        }
        webinar.machines.put(attendeeId, machineId);
        // The attendee's key in the session: a number (the app takes it as its user id).
        return new Reply(201, new JSONObject().put("sessionAttendeeKey", Long.toString(700000000L + _nextKey++)));
    }

    // ------------------------------------------------------------------------------------------
    // dial-out, video

    private Reply dialout(JSONObject request) throws JSONException {
        String number = request.optString("number", "");
        if (!number.matches("\\d{10}")) {
            return new Reply(400, "{\"error\":\"invalid number\"}");
        }
        String meetingId = request.optString("meetingID", "");
        Long id = parseId(meetingId);
        Meeting meeting = id == null ? null : _meetings.get(id);
        if (meeting == null || meeting.session == null) {
            return new Reply(404, "{\"error\":\"meeting not in session\"}");
        }
        int made = _callsPerMeeting.getOrDefault(meetingId, 0);
        if (made >= DIALOUT_LIMIT) {
            return new Reply(503, "{\"error\":\"Call limit exceeded\"}");
        }
        _callsPerMeeting.put(meetingId, made + 1);
        JSONObject call = new JSONObject().put("callId", "call-" + _nextKey++).put("number", number)
                .put("meetingID", meetingId).put("callerName", request.optString("callerName", ""))
                .put("status", "dialing");
        _calls.add(call);
        return new Reply(200, call);
    }

    private Reply video(String method, String[] p, String auth, String body) throws JSONException {
        if (!authorized(auth)) {
            return new Reply(403, null);
        }
        if (method.equals("POST")) {
            JSONObject request = new JSONObject(body);
            String reference = request.optString("ReferenceId", "ref-" + _nextKey++);
            JSONObject session = new JSONObject().put("sessionId", "vcs-" + request.optString("SessionId", reference))
                    .put("logonServers", new JSONArray().put(request.optString("VcbIp", _collabHost)))
                    .put("moderatorToken", request.optString("ModeratorToken", ""))
                    .put("participantToken", request.optString("ParticipantToken", ""))
                    .put("maxVideoSlots", request.optInt("MaxVideoSlots", 0));
            _videoSessions.put(reference, session);
            return new Reply(201, session);
        }
        if (method.equals("DELETE") && p.length == 7) {
            return _videoSessions.remove(p[6]) == null ? new Reply(404, null) : new Reply(202, null);
        }
        return new Reply(405, null);
    }

    // ------------------------------------------------------------------------------------------

    private boolean authorized(String header) {
        if (header == null) {
            return false;
        }
        int space = header.indexOf(' ');
        String scheme = space < 0 ? "" : header.substring(0, space);
        String token = space < 0 ? "" : header.substring(space + 1).trim();
        if (scheme.equals("Delegation")) {
            for (Meeting meeting : _meetings.values()) {
                if (meeting.session != null && meeting.session.delegationToken.equals(token)) {
                    return true;
                }
            }
            return false;
        }
        return (scheme.equals("User") || scheme.equals("Bearer")) && _tokenCheck.test(token);
    }

    private static Reply badRequest(String field, String message) {
        return new Reply(400, "{\"errors\":[{\"field\":\"" + field + "\",\"message\":\"" + message + "\"}]}");
    }

    private static int protocol(JSONObject request, String part, String key) {
        JSONObject json = request.optJSONObject(part);
        return json == null ? 0 : Integer.parseInt(json.optString(key, "0"));
    }

    private static Long parseId(String text) {
        try {
            return Long.parseLong(text.replace("-", "").trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Date parseTime(String text) {
        if (text == null || text.isEmpty() || text.equals("null")) {
            return null;
        }
        for (String pattern : new String[] { "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd'T'HH:mmZ", "yyyy-MM-dd'T'HH:mmX",
                "yyyy-MM-dd'T'HH:mm:ssZ" }) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setLenient(false);
                return format.parse(text);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }

    private static String iso(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }
}
