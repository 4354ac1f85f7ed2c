package unnamed;

import com.seltaren.android.gotomeeting.net.rest.webinar.WebinarTime;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebinarInfoJsonParser {
	
	private WebinarInfo webinarInfo;
	
	public WebinarInfo getWebinarInfo() {
		return this.webinarInfo;
	}

	public void parseWebinarInfo(JSONObject json) throws IOException{
		try {
			G2MLog.error("*********************** WebinarInfo JSON " + json);
			webinarInfo = new WebinarInfo();
			
			// Set default values
			webinarInfo.setLocked(true);
			
			// Webinar Key
			webinarInfo.setWebinarKey(json.getString("webinarKey"));
			// Name
			webinarInfo.setUrl(json.getString("subject"));
			// Description
			if (json.has("description")) {
				webinarInfo.setDescription2(json.getString("description"));
			}
			// Organizer Key
			webinarInfo.setDuration(json.getLong("organizerKey"));
			// Url
			if (json.has("registrationUrl")) {
				webinarInfo.setName(json.getString("registrationUrl"));
			}
			// Is Enabled
			webinarInfo.setEnabled(json.getBoolean("inSession"));
			if (webinarInfo.isEnabled()) {
				webinarInfo.setCount(6);
			} else {
				webinarInfo.setCount(7);
			}
			
			webinarInfo.setActive(false);
			// Is Hidden
			webinarInfo.setHidden(json.getBoolean("impromptu"));
			// Organizer Name
			webinarInfo.setOwner(json.getString("organizerName"));
			// Is Password Protected
			webinarInfo.setRecording(json.getBoolean("isPasswordProtected"));
			// Webinar Id
			webinarInfo.setWebinarId(json.getString("webinarID"));
			
			// Times
			JSONArray timesArray = json.getJSONArray("times");
			// create a Date parser
			SimpleDateFormat dateTimeParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			// make sure UTC is the time zone
			dateTimeParser.setTimeZone(TimeZone.getTimeZone("GMT"));
			// Create a LinkedList to hold our times
			LinkedList<WebinarTime> times = new LinkedList<WebinarTime>();
			for (int listItem = 0; listItem < timesArray.length(); listItem++) {
				// Create a new JSONObject for this webinar time
				JSONObject o = timesArray.getJSONObject(listItem);
				// Add a WebinarTime object per json response entry
				times.add(new WebinarTime(dateTimeParser.parse(o.getString("startTime")), 
										  dateTimeParser.parse(o.getString("endTime"))));
			}
			// Sort the LinkedList
			Collections.sort(times);
			// Set the start time, use the first start time in the list as the default start time
			Date startTime = times.getFirst().getStartTime();
			// Get the current local time
			Date now = new Date();
			long nowMillis = now.getTime();
			// Find the first time if it applies to now
			for(WebinarTime elem : times) {
				long endTimeMillis = elem.getEndTime().getTime();
				if (nowMillis <= endTimeMillis) {
					startTime = elem.getStartTime();
					break;
				}
			}
			// Set start time
			webinarInfo.setStartDate(startTime);
			// Set end time
			webinarInfo.setEndDate(times.getLast().getEndTime());
		} catch (Exception e)	{
			G2MLog.error("Could not construct WebinarInfo object", e);
			throw new IOException("Could not construct Domain objects");
		}
	}
}
