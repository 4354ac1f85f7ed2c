package com.seltaren.universal.helpers.join;

import java.net.URL;

/**
 * Callbacks for the outcome of a join. Every method must be implemented. JoinMeetingFlowListener
 * supplies empty bodies, so a subclass overrides only the events it handles.
 * JoinMeetingFlowController calls unableToProcess with the failed status for each failing response
 * other than status 1.
 */
public interface IJoinMeetingFlowListener
{
	/**
     * Invoked when the client is not able to connect to the service
     */
	void onCouldNotConnect();
	/**
     * Invoked when the client logs in to the session successfully for the first time.
     */
	void onJoinSuccess();

    /**
     * Invoked when there is no network.
     * 
     */
    void onNoNetworkFound();
    
    /**
     * Invoked when the session is not found
     */
    void onSessionNotFound();
    
    /**
     * Invoked when a session is not started already for the given meetingId
     */
    void onSessionNotStarted();

	/**
     * Invoked when the client could not register for the webinar.
     */
	void onWebinarCouldNotRegister();

	/**
     * Invoked when the user is a duplicate attendee of the webinar.
     */
	void onWebinarDuplicateAttendee();

	/**
     * Invoked when user does not have email id.
     */
	void onWebinarMissingEmailName();

	/**
     * Invoked when the user does not have first name.
     */
	void onWebinarMissingFirstName();

	/**
     * Invoked when the user does not have last name.
     */
	void onWebinarMissingLastName();
	
	/**
	 * Invoked when the client is not registered for webinar.
	 */
	void onWebinarMissingUserId();

	/**
	 * Invoked when the webinar is not supported.
	 */
	void onWebinarNotSupported();
	
	/**
     * Invoked when the registration for the webinar was denied.
     */
	void onWebinarRegistrationDenied();

	/**
     * Invoked when the client does not register for webinar.
     * @param url Registration URL.
     */
	void onWebinarUserNotFound(URL url);

	/**
	 * Invoked when the client does not register for webinar or 
	 * when the user does not have Email.
	 * @param url Registration URL.
	 */
	void onWebinarUserNotRegister(URL url);
	
	/**
     * Invoked when there is some error while processing the request. 
     * 
     * @param replyCode the status code of the failed request
     */
    void unableToProcess(int replyCode);
}
