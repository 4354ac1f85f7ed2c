/*
 * Contract for meeting metadata: subject, display subject, user and email names, meeting id and
 * number, the related session and profile objects, and start and end marks for measuring duration.
 * Listeners hear of subject, display subject, name and id changes, and init and dispose bracket
 * the model's use.
 */
package unnamed;

public interface MeetingInfoModel {

    public interface MeetingInfoListener {
        void onSubjectChanged(String str);

        void onDisplaySubjectChanged(String str);

        void onUserNameChanged(String str);

        void onEmailNameChanged(String str);

        void onMeetingIdChanged(String str);
    }

    String getSubjectOverride();

    void setInfo(AudioSettings audioSettings);

    void setOrganizerInfo(SessionRecord sessionRecord);

    void setPresenterSession(ConferenceInfo conferenceInfo);

    void setPresenterInfo(ProfileInfo profileInfo);

    void addListener(MeetingInfoListener meetingInfoListener);

    void setSubjectOverride(String str);

    String getUserName();

    void removeListener(MeetingInfoListener meetingInfoListener);

    void setUserName(String str);

    String getEmailName();

    void setEmailName(String str);

    String getMeetingId();

    void setMeetingId(String str);

    String getMeetingNumber();

    void setMeetingNumber(String str);

    void setSubject(String str);

    String getSubject();

    void init();

    String getDisplaySubject();

    void dispose();

    SessionRecord getOrganizerInfo();

    AudioSettings getInfo();

    ConferenceInfo getPresenterSession();

    ProfileInfo getPresenterInfo();

    void markStart();

    void markEnd();

    /**
     * In MeetingInfoModelImpl this is the number of whole minutes between the markStart and
     * markEnd timestamps.
     */
    int getDurationMinutes();

    void resetTimes();

    void clearNames();
}
