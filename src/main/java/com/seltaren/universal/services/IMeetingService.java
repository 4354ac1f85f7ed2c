package com.seltaren.universal.services;

import com.seltaren.universal.helpers.join.IJoinMeetingFlowSession;

import java.util.List;

/**
 * G2M and G2T meeting services
 */
public interface IMeetingService
{
    //start a meeting.  given a meeting id
    void startMeeting(final String meetingId, IServiceResponseListener errorListener);

    //schedule a meeting.  given meeting inputs
    void scheduleMeeting(final String subject, final String startTime, final String endTime, final String timeZone,
                                        final String password, final List<String> invitees, final List<String> panelists, IServiceResponseListener errorListener);

    //create an impromptu meeting
    void createImpromptuMeeting(final String host, IServiceResponseListener errorListener);

    //update a meeting
    void updateMeeting(final String meetingId, final String subject, final String startTime, final String endTime, final String timeZone,
                                      final String password, final List<String> invitees, final List<String> panelists, IServiceResponseListener errorListener);

    //joins a conference with input parameters and an input meetingId
    void joinMeeting(final IJoinMeetingFlowSession formData, IServiceResponseListener joinMeetingCallback);

    //get meeting information
    void getMeeting(String meetingId, IServiceResponseListener errorListener);

    /**
     * Every method returns void, so results and failures reach the caller only through the
     * listener, even though it is named errorListener.
     */
    void getOrganizerSettings(IServiceResponseListener errorListener);

    /**
     * Takes no account or organizer argument, so the listener alone carries the result back.
     */
    void getMeetings(IServiceResponseListener errorListener);

    //get account status
    void getAccountStatus(IServiceResponseListener errorListener);

    //delete an individual meeting
    void deleteMeeting(String meetingId, IServiceResponseListener errorListener);

    //end an individual meeting
    void endMeeting(String meetingId, IServiceResponseListener errorListener);
}
