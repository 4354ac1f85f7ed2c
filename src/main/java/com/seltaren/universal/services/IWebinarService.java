/*
 * Declares webinar operations: registration checks and sign-up, joining, and lookups of audio,
 * registrant, webinar and session details. Every method returns void and reports its result
 * through an IServiceResponseListener.
 */
package com.seltaren.universal.services;

import com.seltaren.universal.helpers.join.IJoinMeetingFlowSession;

public interface IWebinarService {

    void isEmailRegisteredForWebinar(String email, String webinarKey, IServiceResponseListener errorListener);

    /**
     * Unlike the other methods, this takes the whole join session rather than separate fields, and
     * its listener receives the join outcome.
     */
    void joinWebinar(final IJoinMeetingFlowSession formData, IServiceResponseListener joinWebinarCallback);

    void getWebinarAudioInfo(String eventKey, IServiceResponseListener errorListener);

    void getRegistrantDetailsByEmail(String eventKey, String email, IServiceResponseListener errorListener);

    void getRegistrantDetailsByUserId(String eventKey, String userId, IServiceResponseListener errorListener);

    /**
     * A webinar can be looked up by ID or by key; attendee registration takes a webinarId while
     * device registration takes a webinarKey, so callers may need both.
     */
    void getWebinarInfoByWebinarId(final String webinarId, IServiceResponseListener errorListener);

    void getWebinarInfoByWebinarKey(final String webinarKey, IServiceResponseListener errorListener);

    void getWebinarSessionInfo(final String conferenceId, final String loginToken, IServiceResponseListener errorListener);

    void registerAttendeeForWebinar(final String firstName, final String lastName, final String email, final String webinarId, IServiceResponseListener errorListener);

    void registerAttendeeDevice(final String webinarKey, final String registrantKey, final String deviceId, IServiceResponseListener errorListener);

}
