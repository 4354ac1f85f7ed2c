/*
 * Implements every IJoinMeetingFlowListener callback as an empty method, so a subclass can
 * override only the events it cares about.
 */
package com.seltaren.universal.helpers.join;

import java.net.URL;

public class JoinMeetingFlowListener implements IJoinMeetingFlowListener
{
	/**
	 * Invoked when the client is not able to connect to the service
	 */
	@Override
	public void onCouldNotConnect()
	{
	}

	@Override
	public void onJoinSuccess()
	{
	}

	@Override
	public void onNoNetworkFound()
	{
	}

	@Override
	public void onSessionNotFound()
	{

	}
	
	@Override
	public void onSessionNotStarted()
	{
	}

	@Override
	public void onWebinarCouldNotRegister()
	{
	}

	@Override
	public void onWebinarDuplicateAttendee()
	{
	}

	@Override
	public void onWebinarMissingEmailName()
	{
	}

	@Override
	public void onWebinarMissingFirstName()
	{
	}

	@Override
	public void onWebinarMissingLastName()
	{
	}

	@Override
	public void onWebinarMissingUserId()
	{

	}

	@Override
	public void onWebinarNotSupported()
	{
	}

	@Override
	public void onWebinarRegistrationDenied()
	{
	}

	@Override
	public void onWebinarUserNotFound(URL url)
	{
	}

	@Override
	public void onWebinarUserNotRegister(URL url)
	{
	}

	/**
	 * Receives the raw status code that JoinMeetingFlowController broadcasts for join failures
	 * other than a broker connect failure.
	 */
	@Override
	public void unableToProcess(int replyCode)
	{
	}
}
