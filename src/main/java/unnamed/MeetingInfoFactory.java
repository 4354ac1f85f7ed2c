/*
 * Turns one meeting JSON object into a SessionRecord and keeps it for getMeetingInfo, filling each
 * field from the first key present among its alternatives. Times come either from ISO-8601 strings
 * or from numeric epoch values normalized to milliseconds. Any failure is logged and rethrown as
 * IOException. The record is created before reading, so after a failed parse getMeetingInfo
 * returns a partly filled object.
 */
package unnamed;

import com.seltaren.android.gotomeeting.R;

import java.io.IOException;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONObject;

public class MeetingInfoFactory {

    private SessionRecord meetingInfo = null;

    /**
     * Treats values below 1,000,000,000,000 as seconds and scales them to milliseconds; larger
     * values are taken as milliseconds already. Example: 1400000000 / 1000 = 1400000, below the
     * limit, so it becomes 1400000000000; 1400000000000 / 1000 = 1400000000, so it is returned
     * unchanged.
     */
    private Long toMillis(Long offset) {
        Long retVal = offset;
        if (offset/1000 < 1000000000) { // current time is > 1B seconds. offset is in seconds
            retVal = 1000*offset;
        }
        return retVal;
    }

    public SessionRecord getMeetingInfo() { return this.meetingInfo; }

    public void parse(JSONObject json) throws IOException {
        try {
            meetingInfo = new MeetingInfoImpl();
            if (json.has("screenSharing")) {
                meetingInfo.setCount(6);
            } else {
                meetingInfo.setCount(7);
            }
            // optional fields
            if (json.has("subject")) {
                meetingInfo.setUrl(json.getString("subject"));
            }
            meetingInfo.setTimestamp(json.getLong("meetingId"));
            // Once scheduledStartTime is present, the startTime fallback is never consulted, even
            // when the string is empty or the text null and so no start date is set.
            if (json.has("scheduledStartTime")) {
                String scheduledStartTime = json.getString("scheduledStartTime");
                if(scheduledStartTime != null && !scheduledStartTime.equals("") && !scheduledStartTime.equals("null")) {
                    DateTimeFormatter parser = ISODateTimeFormat.dateTimeParser();
                    DateTime dateTime = parser.parseDateTime(scheduledStartTime);
                    meetingInfo.setStartDate(dateTime.toDate());
                }
            } else if (json.has("startTime")) {
                meetingInfo.setStartDate(new Date(toMillis(json.getLong("startTime"))));
            }

            if (json.has("scheduledEndTime")) {
                String scheduledEndTime = json.getString("scheduledEndTime");
                if(scheduledEndTime != null  && !scheduledEndTime.equals("") && !scheduledEndTime.equals("null")) {
                    DateTimeFormatter parser = ISODateTimeFormat.dateTimeParser();
                    DateTime dateTime = parser.parseDateTime(scheduledEndTime);
                    meetingInfo.setEndDate(dateTime.toDate());
                }
            } else if (json.has("endTime")) {
                meetingInfo.setEndDate(new Date(toMillis(json.getLong("endTime"))));
            }
            // Both flags default to false. meetingType is matched by substring, so a value
            // containing both words sets both flags.
            meetingInfo.setActive(false);
            meetingInfo.setHidden(false);
            if (json.has("meetingType")) {
                String meetingType = json.getString("meetingType");
                if (meetingType.contains("recurring"))
                {
                    meetingInfo.setActive(true);
                }
                if (meetingType.contains("impromptu"))
                {
                    meetingInfo.setHidden(true);
                }
            }
            else {
                if (json.has("impromptu")) {
                    meetingInfo.setHidden(json.getBoolean("impromptu"));
                    // With no meetingType, an impromptu key overwrites any subject stored above
                    // with the localized MeetNow string, whatever its boolean value.
                    meetingInfo.setUrl(AppEnvironment.getInstance().getContext().getString(R.string.MeetNow));
                }
                if (json.has("recurring")) {
                    meetingInfo.setActive(json.getBoolean("recurring"));
                }
            }
            if (json.has("inSession")) {
                meetingInfo.setEnabled(json.getBoolean("inSession"));
            } else {
                // Without inSession, the mere presence of screenSharing decides the enabled flag.
                meetingInfo.setEnabled(json.has("screenSharing"));
            }

            // set the type again from the in-session flag
            int count;
            if (meetingInfo.isEnabled()) {
                count = 6;
            } else {
                count = 7;
            }
            // The final count is 6 when enabled and 7 otherwise, replacing the value picked from
            // screenSharing at the start. For example, inSession false with screenSharing present
            // starts at 6 and ends at 7.
            meetingInfo.setCount(count);

            if (json.has("organizerKey")) {
                meetingInfo.setDuration(json.getLong("organizerKey"));
            }
            if (json.has("organizerName")) {
                meetingInfo.setOwner(json.getString("organizerName"));
            } else if (json.has("organizer")) {
                JSONObject organizer = json.getJSONObject("organizer");
                // Builds the owner as first name, a space, then last name; if either name is
                // missing it throws and the whole parse fails.
                meetingInfo.setOwner(organizer.getString("firstName")+ " " + organizer.getString("lastName"));
            }

            if (json.has("passwordRequired")) {
                meetingInfo.setRecording(json.getBoolean("passwordRequired"));
            }

            if (json.has("registrationRequired")) {
                meetingInfo.setName(json.getString("registrationRequired"));
            }

            meetingInfo.setLocked(false);

        } catch (Exception e) {
            Log2.error("Could not construct MeetingInfo object", e);
            throw new IOException("Could not construct Domain objects");
        }
    }
}
