package com.seltaren.universal.models;

import android.content.Context;

import com.seltaren.universal.helpers.Product;

/**
 * Provides functionality for accessing information about an out of session user.  Information can always be accessed; however, it should only be relied
 * upon directly after the user has just exited a session since this is when the information will be guaranteed to be correct.
 *
 */
public interface IOutOfSessionModel {
	/**
	 * Possible reasons for a user to have left a session
	 *
	 */
	public enum LeaveReason {
		/**
		 * Reasons are set with setLeaveReason and turned into text by getLeaveReasonString.
		 */
		SESSION_SHUTDOWN,
		LOST_CONNECTION,
		DISMISSED,
		LEFT,
		ENDED_FOR_ALL,
		RECONNECTION_FAILED,
        DIALED_CDMA
	}
	
    /**
     * The interface documentation says these values are only guaranteed correct right after the
     * user leaves a session. Set them at exit and read them soon after.
     */
    public Product getProduct();
    public void setProduct(Product product);
    public String getMeetingId();
    /**
     * Sets the Meeting ID 
     * @param _meetingId value to set
     */
    public void setMeetingId(String _meetingId);
    public String getSessionId();
    public void setSessionId(String _sessionId);
    public String getAudioMode();
    public void setAudioMode(String _audioMode);
    public String getAmid();
    public void setAmid(String _amid);
    public String getRole();
    public void setRole(String _role);
    public void setSessionTrackingId(String sessionTrackingId);
    public String getSessionTrackingId();
    
    public void setLeaveReason(LeaveReason reason);
    public LeaveReason getLeaveReason();
    /**
     * Needs an Android Context, so it cannot be called without one.
     */
    public String getLeaveReasonString(Context aContext);
}
