/*
 * Fills a RegistrantDetails object from a registrant JSON object. All seven keys are required, so
 * a missing key throws, is logged and is rethrown as IOException. The object is created before
 * reading, so after a failure getRegistrantDetails returns a partly filled one; each call replaces
 * the previous result.
 */
package unnamed;

import com.seltaren.android.gotomeeting.net.rest.webinar.RegistrantDetails;

import java.io.IOException;

import org.json.JSONObject;

public class WebinarRegistrantFactory {

    private Attendee registrantDetails = null;

    public Attendee getRegistrantDetails() { return this.registrantDetails; }

    public void parse(JSONObject json) throws IOException {
        try {
            registrantDetails = new RegistrantDetails();
            registrantDetails.setRegistrantKey(json.getString("registrantKey"));
            registrantDetails.setAttendeeId(json.getString("attendeeId"));
            registrantDetails.setFirstName(json.getString("firstName"));
            registrantDetails.setLastName(json.getString("lastName"));
            registrantDetails.setStatus(json.getString("status"));
            registrantDetails.setEmail(json.getString("email"));
            registrantDetails.setJoinUrl(json.getString("joinUrl"));

        } catch (Exception e) {
            Log2.error("Could not construct WebinarInfo object", e);
            throw new IOException("Could not construct Domain objects");
        }
    }
}
