/*
 * Turns a meeting launch link into a meeting id or webinar key, plus an optional user id, name,
 * email and role. parseUrl first clears every field, rewrites the app's schemes to http and
 * rejects hosts outside the known list. It then takes the role from the join segment, reads query
 * parameters and falls back to ids in the path. Last, it URL-decodes and validates the ids, and
 * the getters return whatever the last call left. A false result can leave fields partly filled,
 * so callers should read them only after true.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.MeetingUser.MeetingRole;

public class UrlParser
{
    private final static List<String> webHosts = Arrays.asList("alpha-host.example", "beta-host.example", "gamma-host.example", "delta-host.example", "brlaunch");
    private String meetingId;
    private String authority;
    private String userId;
    private String userName;
    private String email;
    private String webinarKey;
    private MeetingRole role;
    
    public UrlParser() {
        super();
        this.role = MeetingRole.ATTENDEE;
    }
    
    public static boolean isKnownHost(final String host) {
        for (final String webHost : UrlParser.webHosts) {
            final String lowerHost = host.toLowerCase();
            if (lowerHost.equals(webHost) || lowerHost.endsWith("." + webHost)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Decodes as ISO-8859-1 and passes null through; if that charset were unsupported, it falls
     * back to the one-argument URLDecoder.decode with the platform default.
     */
    private String decodeParam(final String value) {
        try {
            return (value == null) ? null : URLDecoder.decode(value, "ISO-8859-1");
        }
        catch (UnsupportedEncodingException e) {}
        catch (UnsupportedCharsetException e) {}
        return URLDecoder.decode(value);
    }
    
    public String getMeetingId() {
        return this.meetingId;
    }
    
    public boolean parseUrl(final String urlString) {
        Log2.debug("ParseURL parsing URL: " + urlString);
        this.meetingId = "";
        this.authority = "";
        this.userId = null;
        this.webinarKey = "";
        this.userName = "";
        this.email = "";
        this.role = MeetingRole.ATTENDEE;
        // The app's own URL schemes are parsed as plain http URLs
        final String httpUrl = urlString.replaceFirst("(?i)col-g2m-2", "http").replaceFirst("(?i)col-g2m", "http");
        // The col-g2m-2 replacement above runs first because col-g2m is its prefix; the reverse
        // order would leave "http-2".
        try {
            boolean result;
            final URL url = new URL(httpUrl);
            if (url.getAuthority() == null || url.getPath() == null || url.getFile() == null || !isKnownHost(url.getHost())) {
                result = false;
                return result;
            }
            this.authority = url.getAuthority();
            final String path = url.getPath();
            // getFile is the path plus the query with its leading "?", so for /join?meetingId=1
            // this yields "?meetingId=1"; the "?" is stripped from the keys below.
            final String query = url.getFile().substring(path.length());
            // The join type in the path (join, ojoin, pjoin) selects the user role
            final Matcher matcher = Pattern.compile("\\.com(:\\d{2,5})?(\\/android)?\\/([op]?join)[\\?\\/\\;]", 2).matcher(urlString);
            if (matcher.find()) {
                final String joinType = matcher.group(3);
                // These comparisons are case-sensitive, so an upper-case segment such as OJOIN
                // passes the case-insensitive pattern but lands in the invalid-role branch.
                if (joinType.equals("join")) {
                    this.role = MeetingRole.ATTENDEE;
                    Log2.debug("ParseURL found Join Type: " + this.role);
                }
                else if (joinType.equals("ojoin")) {
                    this.role = MeetingRole.ORGANIZER;
                    Log2.debug("ParseURL found Join Type: " + this.role);
                }
                else {
                    if (!joinType.equals("pjoin")) {
                        Log2.error("ParseURL.parseURL() found an invalid user role: " + joinType, new Exception());
                        result = false;
                        return result;
                    }
                    this.role = MeetingRole.PANELIST;
                    Log2.debug("ParseURL found Join Type: " + this.role);
                }
            }
            else {
                // Without a join segment, only col-g2m-2 links go on, and their authority is
                // cleared.
                if (!urlString.toLowerCase().startsWith("col-g2m-2")) {
                    Log2.error("ParseURL.parseURL() was unable to find a User Role", new Exception());
                    result = false;
                    return result;
                }
                this.authority = null;
            }
            if (query != null && !query.equals("")) {
                final String[] params = query.split("&");
                final HashMap<String, String> paramMap = new HashMap<String, String>();
                // Keys are lowercased and stripped of "?", while values keep their case but lose
                // every "/". A pair without "=" throws on keyValue[1] and is skipped. In a=b=c
                // only b is kept, and a repeated key keeps its last value.
                for (String param : params) {
                    final String[] keyValue = param.split("=");
                    String key;
                    try {
                        key = keyValue[0].replace("?", "").toLowerCase();
                        param = keyValue[1].replace("/", "");
                    }
                    catch (IndexOutOfBoundsException e) {
                        Log2.warn("ParseURL.parseURL(): malformed url parameters" + e);
                        continue;
                    }
                    paramMap.put(key, param);
                }
                // A missing parameter yields null here, which lets the path fallback below run.
                this.meetingId = paramMap.get("meetingid");
                this.userId = paramMap.get("userid");
                this.userName = paramMap.get("name");
                this.email = paramMap.get("email");
                // A recognized userrole value, matched exactly in lower case, overrides the role
                // from the join segment; any other value leaves that role in place.
                final String userRole = paramMap.get("userrole");
                if ("attendee".equals(userRole)) {
                    this.role = MeetingRole.ATTENDEE;
                }
                else if ("organizer".equals(userRole)) {
                    this.role = MeetingRole.ORGANIZER;
                }
                else if ("panelist".equals(userRole)) {
                    this.role = MeetingRole.PANELIST;
                }
                Log2.debug("ParseURL param values found -- MeetingID: " + this.meetingId + " UserId: " + this.userId + " Name: " + this.userName + " Email: " + this.email + " UserRole: " + this.role);
            }
            if (this.meetingId == null || this.meetingId.equals("")) {
                // Path form: /join/<meeting id or webinar key>[/<user id>]
                final Matcher pathMatcher = Pattern.compile("\\/[op]?join\\/(\\d{9,})(\\/(\\d{9,}))?(\\?|\\/?$)", 2).matcher(path);
                if (!pathMatcher.find()) {
                    Log2.error("ParseURL.parseURL() could not find a Meeting ID in the URL: " + urlString, new Exception());
                    boolean valid = false;
                    return valid;
                }
                final String pathId = pathMatcher.group(1);
                if (pathId.length() == 9) {
                    this.meetingId = pathId;
                    Log2.debug("ParseURL Got MeetingID from path: " + this.meetingId);
                }
                else {
                    if (pathId.length() <= 9) {
                        Log2.error("ParseURL.parseURL() found an invalid value for /join/XXX/: " + pathId, new Exception());
                        boolean valid = false;
                        return valid;
                    }
                    this.webinarKey = pathId;
                    Log2.debug("ParseURL Got Webinar Key from path: " + this.webinarKey);
                }
                final String pathUserId = pathMatcher.group(3);
                if (pathUserId != null && !pathUserId.equals("")) {
                    this.userId = pathUserId;
                    Log2.debug("ParseURL Got UserID from path: " + this.userId);
                }
            }
            // Decoding happens after extraction, so a percent-encoded id from the query is
            // validated in its decoded form.
            this.meetingId = this.decodeParam(this.meetingId);
            this.webinarKey = this.decodeParam(this.webinarKey);
            this.userId = this.decodeParam(this.userId);
            this.userName = this.decodeParam(this.userName);
            this.email = this.decodeParam(this.email);
            // The checks run in order, and the first one that fails returns false; null or empty
            // values are not checked.
            if (this.meetingId != null && !this.meetingId.equals("") && !IdValidator.isNineDigits(this.meetingId)) {
                Log2.error("ParseURL.parseURL() found an invalid Meeting ID: " + this.meetingId, new Exception());
                boolean valid = false;
                return valid;
            }
            else if (this.webinarKey != null && !this.webinarKey.equals("") && !IdValidator.isTenOrMoreDigits(this.webinarKey)) {
                Log2.error("ParseURL.parseURL() found an invalid  Webinar Key: " + this.webinarKey, new Exception());
                boolean valid = false;
                return valid;
            }
            else if (this.userId != null && !this.userId.equals("") && !IdValidator.isNineOrMoreDigits(this.userId)) {
                Log2.error("ParseURL.parseURL() found an invalid User ID: " + this.userId, new Exception());
                return false;
            }
            return true;
        }
        catch (MalformedURLException e) {
            // A string the URL class cannot parse, such as one with an unknown scheme, yields
            // false instead of an exception.
            return false;
        }
    }
    
    public String getUserId() {
        return this.userId;
    }
    
    public MeetingRole getRole() {
        return this.role;
    }
    
    public String getUserName() {
        return this.userName;
    }
    
    public String getEmail() {
        return this.email;
    }
    
    public String getWebinarKey() {
        return this.webinarKey;
    }
}
