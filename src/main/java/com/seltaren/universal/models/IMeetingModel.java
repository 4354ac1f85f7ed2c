package com.seltaren.universal.models;

import com.seltaren.universal.helpers.Product;
import com.seltaren.universal.networking.rest.IAudioInfo;
import com.seltaren.universal.networking.rest.IMeetingInfo;
import com.seltaren.universal.networking.rest.ISessionInfo;
import com.seltaren.universal.networking.rest.IVideoSession;

/**
 * Meeting-level data kept across the join flow. reInitialize-style resets go through dispose and
 * invalidate.
 */
public interface IMeetingModel
{
    /**
     * Presenter id meaning no presenter. ChatModel adds no Presenter recipient while the presenter
     * id is 0.
     */
    static final int DEFAULT_PRESENTER_ID = 0;

    // set username
    void setUserName(String name);
    
    // get username
    String getUserName();

    // returns whether the session is a webinar
    boolean isWebinar();

    // returns webinar key used for joining webinar; null if meeting
    String getWebinarKey();

    // set webinar key
    void setWebinarKey(String webinarKey);

    // get the meetingKey
    public String getMeetingId();

    // set the meetingId
    public void setMeetingId(String meetingId);

    // get meeting info
    IMeetingInfo getMeetingInfo();

    // set meeting's info and notify listeners
    void setMeetingInfo(IMeetingInfo meetingInfo);

    // returns audio settings/params for meeting
    IAudioInfo getAudioInfo();

    // set audio info model
    void setAudioInfo(IAudioInfo audio);

    // returns whether join was attempted using a notification
    boolean isNotificationJoin();

    // set notification join
    void setNotificationJoin(boolean notificationJoin);

    // set join url
    void setJoinUrl(String s);

    // return join url; null if not joining by URL
    String getJoinUrl();

    // Set for joining session via widget
    void setWidgetJoin(boolean widgetJoin);

    // Does work for joining session via widget. If not joining by this means, does nothing.
    void prepareToJoinSession();

    // set session's info model for easy retrieval
    void setSessionInfo(ISessionInfo sessionInfo);

    // returns current session's info model for easy retrieval; null if not in session
    ISessionInfo getSessionInfo();

    // set video session info
    public void setVideoSessionInfo(IVideoSession video);

    // returns the video session information
    public IVideoSession getVideoSessionInfo();

    // Register to watch for changes to meeting's info
    void registerListener(MeetingModelListener listener);

    // Unregister a meeting info listener
    void unregisterListener(MeetingModelListener listener);

    // Save start time of current session
    void setSessionStartTime();

    // Save end time of current session
    void setSessionEndTime();

    // Returns length of current session
    int getSessionDuration();

    // Clears durations of previous sessions
    void resetSessionDuration();

    //Get email address
    String getUserEmail();

    //Set email address
    void setUserEmail(String emailAddress);

    // Set user ID
    void setUserID(String userID);
    
    // Get user ID
    String getUserID();
    
    // Set session tracking ID
    public void setSessionTrackingId(String sessionTrackingId);

    // Returns session Tracking ID
    public String getSessionTrackingId();

    // release reference 
    void dispose();

    // re-initialize members
    void invalidate();
    
    // Retrieve the product associated with the session
    public Product getProduct();
    
    public String getPresenterName();

    /**
     * Each callback receives the new value of one meeting field.
     */
    public interface MeetingModelListener
    {
        /**
         * Receives the new meeting id after it is set.
         */
        void onMeetingIdChanged(String meetingId);
        void onUserNameChanged(String name);
        void onUserEmailChanged(String email);
        /**
         * Receives the whole meeting info object when it is replaced.
         */
        void updateMeetingInfo(IMeetingInfo meeting);
        /**
         * Receives the presenter's name as a string, not a participant id.
         */
        void updatePresenter(String presenter);
        void updateMeetingTitle(String title);
        void updateOrganizer(String organizer);
    }
}
