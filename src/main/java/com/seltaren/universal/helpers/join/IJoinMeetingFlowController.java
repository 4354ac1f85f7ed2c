package com.seltaren.universal.helpers.join;

public interface IJoinMeetingFlowController
{

	/**
	 * Callback for failed join polls. JoinMeetingFlowController calls onBrokerConnectFailed on
	 * every registered listener when a join response has status 1.
	 */
	public interface IJoinPollFailedListener
	{
		public void onBrokerConnectFailed();
	}

	/**
	 * Return the IJoinMeetingFlowSession used for joining
	 * 
	 * @return JoinMeetingFlowSession
	 */
	public IJoinMeetingFlowSession getFlowSession();

	/**
	 * Check if polling is currently enabled
	 * 
	 * @return Whether or not polling is enabled
	 */
	public boolean isPolling();

	/**
	 * Joins the meeting
	 */
	public void joinMeeting();

	/**
	 * Pauses the polling of the join service. If it was previously started, it can
	 * be resumed with the resume polling function.
	 */
	public void pausePolling();

	/**
	 * Register a join meeting flow listener.
	 * 
	 * @param listener
	 *            The listener to register.
	 */
	public void registerJoinMeetingFlowListener(IJoinMeetingFlowListener listener);

	public void registerJoinPollFailedListener(IJoinPollFailedListener listener);

	/**
	 * Attempts to rejoin a session
	 */
	public void rejoinMeeting();

	/**
	 * Stops the join process and clears the private data
	 */
	public void resetJoinProcess();

	/**
	 * Resumes the polling of the join service if previously started
	 */
	public void resumePolling();

	/**
	 * Removes a listener added through registerJoinPollFailedListener.
	 */
	public void unregisterJoinPollFailedListener(IJoinPollFailedListener listener);

}
