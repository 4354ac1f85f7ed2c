/*
 * Extracts a meeting id, a session type and an optional tracking id from a launch URL, and reports
 * whether the id is usable. parseURL resets the three fields and branches on the URI scheme. It
 * then either reads query parameters through decode or matches the raw string against a web join
 * pattern. Finally it validates the id according to the chosen session type, and the getters
 * return whatever the last call left.
 */
package com.seltaren.universal.miscellaneous;

import android.net.Uri;

import com.seltaren.universal.util.ValidationUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.UnsupportedCharsetException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.seltaren.foundation.basicLogger.Log;

/*
 * Parses a received launch URL string.
 * <p>
 * Supported schemes:
 *       1) col-g2m-free-1: meeting id in the sessionId parameter, plus sessionTrackingId
 *       2) col-g2m-2: meeting id in the MeetingID parameter, plus sessionTrackingId
 *       3) http(s): https://www.gotomeeting.com/join/9digitMeetingID
 */
public class ParseURL
{
    private static final String LAUNCHER_V2_PROTOCOL = "col-g2m-2";
    private static final String G2M_FREE_V1_PROTOCOL = "col-g2m-free-1";
    /**
     * Matches an http or https host under gotomeeting.com, an optional /meeting segment, then
     * /join/ and exactly nine digits with an optional trailing slash; group 1 is the optional
     * segment, so the id is group 2.
     */
    private static final String G2M_REGEX = "^https?://\\w*\\.gotomeeting\\.com(/meeting)?/join/(\\d{9})/?$";
    private static final String HTTP_PROTOCOL = "http";
    private static final String HTTPS_PROTOCOL = "https";

    public enum SessionType
    {
        PRO, FREE
    }

    private String _meetingId;
    private SessionType _sessionType;
    private String _sessionTrackingId;

    public String getMeetingID()
    {
        return _meetingId;
    }
    
    public String getSessionTrackingId()
    {
        return _sessionTrackingId;
    }

    public SessionType getSessionType()
    {
        return _sessionType;
    }

    public boolean parseURL(String rawUrl)
    {
        Log.debug("ParseURL parsing URL: " + rawUrl);
        boolean result = false;
        if (rawUrl != null)
        {
            // Fields are reset only for non-null input, so a null call returns false and leaves
            // the previous result readable.
            _meetingId = "";
            _sessionType = null;
            _sessionTrackingId = null;
            Uri uri = Uri.parse(rawUrl);
            String scheme = uri.getScheme();
            if (scheme != null)
            {
                if (scheme.equals(G2M_FREE_V1_PROTOCOL))
                {
                    _sessionType = SessionType.FREE;
                    _meetingId = this.decode(uri.getQueryParameter("sessionId"));
                    _sessionTrackingId = this.decode(uri.getQueryParameter("sessionTrackingId"));
                }
                else if (scheme.equals(LAUNCHER_V2_PROTOCOL))
                {
                    _sessionType = SessionType.PRO;
                    _meetingId = this.decode(uri.getQueryParameter("MeetingID"));
                    _sessionTrackingId = this.decode(uri.getQueryParameter("sessionTrackingId"));
                }
                else if (scheme.equals(HTTP_PROTOCOL) || scheme.equals(HTTPS_PROTOCOL))
                {
                    _sessionType = SessionType.PRO;

                    Pattern p = Pattern.compile(G2M_REGEX);
                    Matcher m = p.matcher(rawUrl);

                    if (m.find()) {
                        _meetingId = m.group(2); 
                    }
                }
                
                // An unrecognised scheme leaves the type null, so neither branch runs and the
                // result stays false.
                if(_sessionType == SessionType.PRO)
                  result = ValidationUtil.validateMeetingID(_meetingId);
                else if(_sessionType == SessionType.FREE)
                  result = _meetingId != null && !_meetingId.isEmpty();
            }
        }
        return result;
    }

    private String decode(String encodedString)
    {
        String decodedString = null;
        try {
            // Percent escapes are read as ISO-8859-1 bytes and plus signs become spaces, so a+b%41
            // becomes a bA; null passes through unchanged.
            decodedString = (encodedString == null) ? null : URLDecoder.decode(encodedString, "ISO-8859-1");
        }
        catch( UnsupportedEncodingException e ) {
            // Try using the default charset as fallback.
            decodedString = URLDecoder.decode(encodedString);
        }
        catch( UnsupportedCharsetException e ) {
            // Try using the default charset as fallback.
            decodedString = URLDecoder.decode(encodedString);
        }
        return decodedString;
    }

}
