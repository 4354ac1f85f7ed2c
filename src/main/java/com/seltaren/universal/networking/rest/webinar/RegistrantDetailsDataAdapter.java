/*
 * Reads a registrant JSON object into a RegistrantDetails that getRegistrantDetails then returns;
 * any missing or unreadable field is logged and rethrown as IOException.
 */
package com.seltaren.universal.networking.rest.webinar;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.networking.rest.IRegistrantDetails;

import java.io.IOException;

import org.json.JSONObject;

public class RegistrantDetailsDataAdapter {

    /**
     * Replaced at the start of every setRegistrantDetails call, so after a failure it holds the
     * partly filled object.
     */
    private IRegistrantDetails _registrantDetails;

    public IRegistrantDetails getRegistrantDetails() {
        return _registrantDetails;
    }

    public void setRegistrantDetails(JSONObject json) throws IOException {

        try {
            _registrantDetails = new RegistrantDetails();

            _registrantDetails.setRegistrantKey(json.getString("registrantKey"));
            _registrantDetails.setAttendeeId(json.getString("attendeeId"));
            _registrantDetails.setFirstName(json.getString("firstName"));
            _registrantDetails.setLastName(json.getString("lastName"));
            _registrantDetails.setStatus(json.getString("status"));
            _registrantDetails.setEmail(json.getString("email"));
            // All seven keys are required, and the registration date is not read, so it stays
            // null.
            _registrantDetails.setJoinUrl(json.getString("joinUrl"));
        }
        catch (Exception e) {
            Log.error("Could not construct WebinarInfo object", e);
            throw new IOException("Could not construct Domain objects");
        }
    }
}
