/*
 * Turns one meeting JSON object from the REST service into a MeetingInfo. convertJsonToMeetingInfo
 * accepts two key styles for most values: an ISO date-time string or an epoch number for times, a
 * meetingType string or separate impromptu and recurring booleans for the type flags, and
 * organizerName or a nested organizer object for the name. getMilliseconds normalizes epoch values
 * that may be in seconds or in milliseconds. Any failure while parsing is logged and rethrown as
 * an IOException, so callers never receive a partly built object.
 */
package com.seltaren.universal.networking.rest.meeting;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.universal.miscellaneous.IG2MController;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.networking.rest.IMeetingInfo;

import java.io.IOException;
import java.util.Date;

import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONObject;

/**
 * Static helper for parsing json data into MeetingInfo objects
 */
public class MeetingInfoHelper
{
    private MeetingInfoHelper()
    {

    }

    /**
     * Only meetingId is required: getLong throws when it is missing or not numeric, and that
     * surfaces as IOException; every other top-level key is checked with has first and leaves its
     * field null or at the defaults set below.
     */
    public static IMeetingInfo convertJsonToMeetingInfo(JSONObject json) throws IOException
    {
        IMeetingInfo mi = new MeetingInfo();
        try
        {

            if (json.has("screenSharing"))
            {
                mi.setStatus(IG2MController.SESSION_STATUS_STARTED);
            }
            else
            {
                mi.setStatus(IG2MController.SESSION_STATUS_NOT_STARTED);
            }

            if (json.has("subject"))
            {
                mi.setSubject(json.getString("subject"));
            }
            mi.setMeetingId(json.getLong("meetingId"));
            // The ISO string wins over the epoch value: if scheduledStartTime is present but empty
            // or the text null, the start time stays null and startTime is not consulted.
            if (json.has("scheduledStartTime"))
            {
                String testDate = json.getString("scheduledStartTime");
                if (testDate != null && !testDate.equals("") && !testDate.equals("null"))
                {
                    mi.setStartTime(ISODateTimeFormat.dateTimeParser().parseDateTime(testDate).toDate());
                }
            }
            else if (json.has("startTime"))
            {
                //epoch time
                mi.setStartTime(new Date(getMilliseconds(json.getLong("startTime"))));
            }
            if (json.has("scheduledEndTime"))
            {
                String testDate = json.getString("scheduledEndTime");
                if (testDate != null && !testDate.equals("") && !testDate.equals("null"))
                {
                    mi.setEndTime(ISODateTimeFormat.dateTimeParser().parseDateTime(testDate).toDate());
                }
            }
            else if (json.has("endTime"))
            {
                //epoch time
                mi.setEndTime(new Date(getMilliseconds(json.getLong("endTime"))));
            }
            // set defaults

            mi.setRecurring(false);
            // These defaults keep isRecurring from unboxing a null and give both flags a value
            // when neither key style is present.
            mi.setImPromptu(false);

            if (json.has("meetingType"))
            {
                String meetingType = json.getString("meetingType");
                // Substring tests, so one meetingType value containing both recurring and
                // impromptu sets both flags.
                if (meetingType.contains("recurring"))
                {
                    mi.setRecurring(true);
                }
                if (meetingType.contains("impromptu"))
                {
                    mi.setImPromptu(true);
                }
            }
            else
            {
                // Whenever the impromptu key exists, even with the value false, the subject is
                // replaced with the localized MeetNow string, overwriting any subject read above.
                if (json.has("impromptu"))
                {
                    mi.setImPromptu(json.getBoolean("impromptu"));
                    ApplicationModel applicationModelInstance = ApplicationModel.getInstance();
                    mi.setSubject(applicationModelInstance.getContext().getString(R.string.MeetNow));
                }
                if (json.has("recurring"))
                {
                    mi.setRecurring(json.getBoolean("recurring"));
                }
            }

            // fall back to screenSharing when inSession is absent
            if (json.has("inSession"))
                mi.setInSession(json.getBoolean("inSession"));
            else
                mi.setInSession(json.has("screenSharing"));

            // The final status follows the in-session flag, replacing the status chosen from
            // screenSharing at the top.
            if (mi.isInSession())
            {
                mi.setStatus(IG2MController.SESSION_STATUS_STARTED);
            }
            else
            {
                mi.setStatus(IG2MController.SESSION_STATUS_NOT_STARTED);
            }

            if (json.has("organizerKey"))
            {
                mi.setOrganizerKey(json.getLong("organizerKey"));
            }
            if (json.has("organizerName"))
            {
                mi.setOrganizerName(json.getString("organizerName"));
            }
            else if (json.has("organizer"))
            {
                JSONObject orp = json.getJSONObject("organizer");
                // Builds the name as firstName, a space, then lastName; if either key is missing,
                // getString throws and the whole conversion fails.
                mi.setOrganizerName(orp.getString("firstName") + " " + orp.getString("lastName"));
            }
            if (json.has("passwordRequired"))
            {
                mi.setPasswordRequired(json.getBoolean("passwordRequired"));
            }
            if (json.has("registrationRequired"))
            {
                mi.setRegistrationURL(json.getString("registrationRequired"));
            }
        }
        catch (Exception e)
        {
            Log.error("Could not construct MeetingInfo object", e);
            // The cause is only logged, not chained, so the thrown exception carries just this
            // generic message.
            throw new IOException("Could not construct Domain objects");
        }
        return mi;
    }

    /**
     * Normalize a timestamp to be milliseconds since epoch
     *
     * Tries to determine if the number is in sec or ms. A millisecond timestamp before 2001 is unreasonable, so
     * anything older will be assumed to be in seconds and not ms
     *
     * @return milliseconds
     */
    private static Long getMilliseconds(Long timestamp)
    {
        // Values below 10^12 are treated as seconds: 1400000000 divided by 1000 is 1400000, under
        // 10^9, so it becomes 1400000000000 ms; 1400000000000 divided by 1000 is 1400000000, not
        // under 10^9, so it is returned unchanged.
        Long timeMs = timestamp;
        if (timeMs / 1000l < 1000000000l) // timestamp is in seconds
            timeMs *= 1000l;
        return timeMs;
    }
}
