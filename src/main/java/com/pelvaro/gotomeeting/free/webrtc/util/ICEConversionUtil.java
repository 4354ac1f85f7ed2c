/*
 * Converts an ICE candidate between four forms: a Firebase snapshot, a JSONObject, a map ready for
 * a Firebase write, and WebRTC's IceCandidate. All four use the same three keys: sdpMid,
 * sdpMLineIndex and candidate. Every method catches JSONException, prints it and returns what it
 * has so far. Callers therefore get a partly filled object or null instead of that exception.
 */
package com.pelvaro.gotomeeting.free.webrtc.util;

import com.firebase.client.DataSnapshot;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;

public class ICEConversionUtil {
    private static final String TAG = "ICEConversionUtil";
    private static final String CANDIDATE = "candidate";
    private static final String SDP_M_ID = "sdpMid";
    private static final String SDP_M_LINE_INDEX = "sdpMLineIndex";

    /**
     * Helper methods to convert between firebase, json and RTC ICE objects
     */
    public static JSONObject FirebaseIceToJSONIce(DataSnapshot iceDataSnapshot) {
        JSONObject json = new JSONObject();
        try {
            json.put(SDP_M_ID, iceDataSnapshot.child(SDP_M_ID).getValue(String.class));
            // Firebase hands numbers back as Long, so the index is narrowed to int, the type
            // getInt reads in JSONIceToRtcIce.
            json.put(SDP_M_LINE_INDEX, iceDataSnapshot.child(SDP_M_LINE_INDEX).getValue(Long.class).intValue());
            json.put(CANDIDATE, iceDataSnapshot.child(CANDIDATE).getValue(String.class));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static Map<String, Object> JSONIceToFirebaseWriteable(JSONObject iceCandidate) {
        Map<String, Object> iceCandidateWriteable = new HashMap<>();
        try {
            // Values go in as the JSON holds them, so sdpMLineIndex keeps whatever numeric type it
            // had there.
            iceCandidateWriteable.put(SDP_M_ID,   iceCandidate.get(SDP_M_ID));
            iceCandidateWriteable.put(SDP_M_LINE_INDEX, iceCandidate.get(SDP_M_LINE_INDEX));
            iceCandidateWriteable.put(CANDIDATE, iceCandidate.get(CANDIDATE));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return iceCandidateWriteable;
    }

    public static IceCandidate JSONIceToRtcIce(JSONObject iceCandidate) {
        // Stays null if any of the three keys is missing or has the wrong type, so callers must
        // check for null before adding the candidate.
        IceCandidate candidate = null;
        try {
            String sdpMid = iceCandidate.getString(SDP_M_ID);
            int sdpMLineIndex = iceCandidate.getInt(SDP_M_LINE_INDEX);
            String sdp = iceCandidate.getString(CANDIDATE);
            candidate = new IceCandidate(sdpMid, sdpMLineIndex, sdp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return candidate;
    }

    public static JSONObject RtcIceToJSONIce(IceCandidate candidate) {
        JSONObject json = new JSONObject();
        try {
            json.put(SDP_M_ID, candidate.sdpMid);
            json.put(SDP_M_LINE_INDEX, candidate.sdpMLineIndex);
            json.put(CANDIDATE, candidate.sdp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
