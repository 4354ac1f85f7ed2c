package com.seltaren.universal.models;

import com.pelvaro.auth.client.IHttpAuthorizer;
import com.pelvaro.gotomeeting.auth.AuthHelper;
import com.seltaren.universal.networking.rest.meeting.IOrganizerSettingsInfo;
import com.seltaren.universal.networking.rest.meeting.api.IOrganizerOptionsInfo;
import com.seltaren.universal.ui.helpers.MyMeetingsItem;

import java.util.List;

/**
 * Organizer-side model for login state, the organizer's meetings and the schedule view. Each
 * nested listener type has its own registerListener/unregisterListener overload.
 */
public interface IOrganizerModel {
	/*
	 * Methods for getting information
	 */

	/**
	 * Get the user's credentials and tokens
	 * @returns The user's credentials and tokens
	 */
	public IHttpAuthorizer getAuthorizer();
	/**
	 * Returns a String, separate from the IHttpAuthorizer that getAuthorizer returns.
	 */
	public String getAuthHeader();
	/**
	 * Get the user's identification/email
	 * @returns email for the organizer
	 */
	public String getEmail();

	/**
	 * Get the meeting that the organizer is or has been in session in
	 * @returns the currently active meeting
	 */
	public MyMeetingsItem getMeetingInSession();
	/**
	 * Returns the whole list of MyMeetingsItem, separate from the single meeting returned by
	 * getMeetingInSession.
	 */
	public List<MyMeetingsItem> getListOfMeetings();
	
	/**
	 * Get the user's login status
	 * @returns true if the user is logged in, false otherwise
	 */
	public boolean isLoggedIn();

	/**
	 * Get the user's logging in status
	 * @returns True is the user is logging in, false otherwise
	 */
	public boolean isLoggingIn();

	/**
	 * Get the options info from Server
	 * @returns OrganizerOptionsInfo the info received from server 
	 */ 
	IOrganizerOptionsInfo getOrganizerOptionsInfo();

	IOrganizerSettingsInfo getOrganizerSettingsInfo();
	
	public void setAuthHelper(AuthHelper authHelper);

	/**
	 * Get the user's saved state
	 * @returns byte array of the user's saved state
	 */
	public byte[] getPersistentState();
	
	/**
	 * Get the status of the persistent state
	 * @returns true if the persistent state has changed, false otherwise
	 */
	public boolean isPersistentStateChanged();

	/*
	 * Methods for changing state
	 */

	/**
	 * Log the current user out and notify listeners
	 */
	public void logoutOrganizer();
	
	/**
	 * Used when we are editing a meeting so that we know that ScheduleMeetingView shows a meeting that already exists
	 */
	public void showEditMeeting(MyMeetingsItem meeting);

	/**
	 * Show the ScheduleMeetingView
	 */
	public void showScheduleMeeting();
	
	/**
	 * Close the currently loaded ScheduleMeetingView
	 */
	public void closeScheduleMeeting();
	
	/**
	 * Notify the rest of the view that the organizer has logged in correctly
	 */
	public void notifyOrganizerLoginSuccessfull();
	
	/**
	 * Sets the state of the persistent data
	 */
	public void setPersistentState();
	
	/**
	 * Requests the status of the user's G2M account
	 */
	public void getG2MAccountStatus();
	
	/**
	 * IMyMeetingsListener declares a callback for a successful update and another for a failed
	 * one.
	 */
	public void refreshMyMeetingsList();
	
	/**
	 * Same signatures as IStartAndEndMeetingListener, so the model and its listeners can share
	 * these names.
	 */
	public void onStartMeetingUpdated(int responseCode);
	public void onEndMeetingUpdated(int responseCode);
	/*
	 * Listener
	 */
	void onLoginValidAccountWithoutG2M();
	/**
	 * These overloads all take a reference type, so registerListener(null) does not compile
	 * without a cast. An object that implements two of these listener interfaces must also be cast
	 * to pick one overload.
	 */
	void registerListener(IAuthenticationListener listener);
	void unregisterListener(IAuthenticationListener listener);
	void registerListener(IAuthenticationFailedListener listener);
	void unregisterListener(IAuthenticationFailedListener listener);
	void registerListener(IScheduleMeetingListener listener);
	void unregisterListener(IScheduleMeetingListener listener);
	void registerListener(IStartAndEndMeetingListener listener);
	void unregisterListener(IStartAndEndMeetingListener listener);
	void registerListener(IMyMeetingsListener listener);
	void unregisterListener(IMyMeetingsListener listener);
	void registerListener(IOrganizerLoginListener listener);
	void unregisterListener(IOrganizerLoginListener listener);
	void registerListener(IShowLimitationMessageListener listener);
	void unregisterListener(IShowLimitationMessageListener listener);
	
	/**
	 * Listener to be notified when the organizer has been logged in and out of the session
	 */
	public interface IAuthenticationListener {
		
		/**
		 * Notifies the view that the organizer has been logged in
		 */
		public void onOrganizerLoggedIn();
		
		/**
		 * Notifies the view that the organizer has been logged out
		 */
		public void onOrganizerLoggedOut();
	}
	
	/**
	 * Listener to be notified when trying to log in with a valid account but without G2M
	 */
	interface IAuthenticationFailedListener {
		void onLoginValidAccountWithoutG2M();
	}

	/**
	 * Listener to be notified when the schedule meeting view should be shown or closed
	 */
	public interface IScheduleMeetingListener {
		/**
		 * Notifies the view that the schedule meeting view should be shown
		 */
		void showScheduleMeeting();
		/**
		 * Notifies the view that the schedule meeting view should be closed
		 */
		void closeScheduleMeeting();
		
		/**
		 * Same name and parameter as the model's showEditMeeting.
		 */
		public void showEditMeeting(MyMeetingsItem meeting);
	}
	
	/**
	 * Listener to for organizer starting/ending the meeting
	 */
	interface IStartAndEndMeetingListener {
		void onStartMeetingUpdated(int responseCode);
		void onEndMeetingUpdated(int responseCode);
	}

	/**
	 * An implementer must handle both the success callback and the failure callback.
	 */
	public interface IMyMeetingsListener {
		void onMyMeetingsUpdated();
		
		void onMyMeetingsUpdateFailed();
	}

	/**
	 * Start and end callbacks form a pair around one login attempt.
	 */
	interface IOrganizerLoginListener {
		void onOrganizerLoginStart();

		void onOrganizerLoginEnd();
	}

	/**
	 * Listener to be notified when the web-only limitation message should be shown
	 */
	public interface IShowLimitationMessageListener {

		/**
		 * Notifies the view to display the limitation message below the dimmed action bar
		 */
		public void onShowWebOnlyLimitationMessage();
	}
}
