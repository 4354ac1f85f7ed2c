package com.seltaren.universal.models;

import com.seltaren.universal.networking.rest.IVideoSession;

/**
 * In-session state for the local user, including role, screen viewing and the video session.
 */
public interface IInSessionModel
{
    /**
     * Roles are ranked by their declaration order. For example, ORGANIZER has ordinal 2 and
     * ATTENDEE 0, so inserting or reordering values changes which role outranks which.
     */
    public enum UserRole
    {
        // Must be in order of least to most important permissions
        ATTENDEE, PANELIST, ORGANIZER
    }

    // set the value of crossView for local participant  
    void setCanViewScreen(boolean canViewScreen);
    
    // set user role as attendee/panelist or organizer
    void setUserRole(UserRole userRole);
    
    // get user role as attendee/panelist or organizer
    UserRole getUserRole();
    
    // set userId
    void setUserId(String userId);
    
    // get userId
    String getUserId();
    
    // set whether user is first organizer joined the session
    void setIsFirstOrganizer(boolean isFirstOrganizer);
    
    // get whether user is first organizer joined the session
    boolean isFirstOrganizer();
    
    // returns true if user is in session
    boolean isInSession();
    
    // set whether screen sharing is supported
    void setScreenSharingSupported(boolean screenSharingSupported);
    
    // Call before joining session to clear session specific namespaces.
    void reInitialize();

    // return true if screen sharing enabled; otherwise, return false
    boolean isScreenSharingSupported();

    // set video session
    void setVideoSession(IVideoSession video);
    
    // returns the video session
    IVideoSession getVideoSession();

    //  register listener IInSessionModelListener
    void registerListener(IInSessionModelListener listener);

    //  un-register listener IInSessionModelListener
    void unregisterListener(IInSessionModelListener listener);
    
    /**
     * Listeners are notified of role and screen-view changes made through this model.
     */
    public interface IInSessionModelListener
    {
        // called when user role is updated
        void onUserRoleUpdated();

        // called when crossView is enabled (good timing to refresh)
        void onCanViewScreenChanged(boolean canViewScreen);
    }
}
