/*
 * Converts a webinar JSON object into a WebinarInfo through its single static method. Required
 * keys are read with getters that throw when the key is absent, optional ones are guarded by has,
 * and the session status follows from inSession. The times array is parsed as GMT, sorted, and
 * reduced to one start time and one end time. Any exception is logged and rethrown as an
 * IOException, so an object is returned only when every step succeeded.
 */
package com.seltaren.universal.networking.rest.webinar;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.miscellaneous.IG2MController;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebinarInfoHelper {
    /**
     * Private so the class is used only through its static method.
     */
    private WebinarInfoHelper() {
    }

    public static WebinarInfo convertJsonToWebinarInfo(JSONObject json) throws IOException {

        WebinarInfo webinarInfo = new WebinarInfo();

        try {
            Log.error("*********************** WebinarInfo JSON " + json);

            // -------------------
            // Pull in the fields
            // -------------------

            webinarInfo.setWebinarKey(json.getString("webinarKey"));
            webinarInfo.setSubject(json.getString("subject"));

            if(json.has("description"))
            {
                webinarInfo.setDescription(json.getString("description"));
            }
            webinarInfo.setOrganizerKey(json.getLong("organizerKey"));
            
            if(json.has("registrationUrl"))
            {
                webinarInfo.setRegistrationURL(json.getString("registrationUrl"));
            }

            webinarInfo.setInSession(json.getBoolean("inSession"));

            if ( webinarInfo.isInSession() ) {
                webinarInfo.setStatus( IG2MController.SESSION_STATUS_STARTED );
            }
            else {
                webinarInfo.setStatus( IG2MController.SESSION_STATUS_NOT_STARTED );
            }
            
            // Recurring is always false for webinars built here.
            webinarInfo.setRecurring(false);

            webinarInfo.setImPromptu(json.getBoolean("impromptu"));
            webinarInfo.setOrganizerName(json.getString("organizerName"));
            webinarInfo.setPasswordRequired(json.getBoolean("isPasswordProtected"));

            webinarInfo.setWebinarID(json.getString("webinarID"));

            // Webinar Times and Dates
            JSONArray times = json.getJSONArray("times");

            // Times are given in GMT
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            // Each timestamp is read as GMT, and parse stops after the seconds, so trailing text
            // such as a zone letter is not read.
            df.setTimeZone(TimeZone.getTimeZone("GMT"));

            // Retrieve and sort the dates
            LinkedList<WebinarTime> webinarTimes = new LinkedList<WebinarTime>();
            for (int i=0; i < times.length(); ++i) {
                JSONObject currentTime = times.getJSONObject(i);
                Date start = df.parse(currentTime.getString("startTime"));
                Date end = df.parse(currentTime.getString("endTime"));
                WebinarTime currentWebinarTime = new WebinarTime(start, end);
                webinarTimes.add(currentWebinarTime);
            }

            // Sort the dates in order
            Collections.sort(webinarTimes);

            // Start at the first time that has not ended yet, else at the first time
            Date startTimeAdjusted = webinarTimes.getFirst().getStartTime();
            Date currentDate = new Date();
            long currentDateMillis = currentDate.getTime();

            // Picks the start of the first time, in sorted order, whose end is not before now.
            // With sorted times ending at 11:00 on day one and on day two and the clock at noon on
            // day one, the second start is chosen; when all times have ended, the first start
            // remains.
            for(WebinarTime time : webinarTimes)
            {
                // We have a winner
                if(currentDateMillis <= time.getEndTime().getTime())
                {
                    startTimeAdjusted = time.getStartTime();
                    break;
                }
            }

            // Webinar start time
            webinarInfo.setStartTime(startTimeAdjusted);

            // Webinar end time
            webinarInfo.setEndTime(webinarTimes.getLast().getEndTime());
        }
        catch (Exception e) {
            // An empty times array fails at getFirst and lands here too, as do parse errors and
            // missing required keys.
            Log.error("Could not construct WebinarInfo object", e);
            throw new IOException("Could not construct Domain objects");
        }

        return webinarInfo;
    }
}
