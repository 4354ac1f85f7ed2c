package com.pelvaro.auth.client;

import com.pelvaro.foundation.IAsyncTaskCompletionCallback;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponseException;

import java.io.IOException;
import java.util.concurrent.Executor;

/** 
 * Defines the authorization flow for sending a refresh token.
 */
class OAuthRefreshTokenFlow implements IAuthorizationFlow, Runnable
{
	final Credential					_credential;
	final Executor						_executor;
	final IAuthFlowCompletion   		_flowCompletion;
	final IAsyncTaskCompletionCallback 	_taskCompletion;
	
	/**
	 * Construct an flow suitable to acquire the token via refresh.  
	 * 
	 * @param credential the credential holding the refresh token.
	 * @param executor an executor on which to perform the work.
	 * @param flowCompletion the completion callback.
	 * @param taskCompletion the task completion callback to observe.
	 */
	public OAuthRefreshTokenFlow(
		Credential          					credential,
		Executor                                executor,
		IAuthFlowCompletion   					flowCompletion,
		IAsyncTaskCompletionCallback            taskCompletion)
	{
		_credential     = credential;
		_executor       = executor;
		_flowCompletion = flowCompletion;		
		_taskCompletion = taskCompletion;
	}
	
	@Override
	public void activate()
	{
		try
		{
			// The refresh performs network I/O, so it runs on the executor. If the executor
			// rejects the task, the failure is reported, but _taskCompletion is not completed.
			_executor.execute(this);
		}
		catch(Exception x)
		{
			_flowCompletion.handleAuthFailure(x);
		}
	}

	@Override
	public void run()
	{		
		try
		{
			// A false result is reported as refresh_unavailable. On success nothing is sent to the
			// flow completion, because the refreshed token is held by the credential.
			if (!_credential.refreshToken())
			{
				AuthorizationFailureException afx = 
					new AuthorizationFailureException(
						"refresh_unavailable",
						"The authorization server did not provide a refresh token.");

				_flowCompletion.handleAuthFailure(afx);					
			}							
		}
		catch (TokenResponseException x)
		{									
			_flowCompletion.handleAuthFailure(
				ExceptionUtils.createAuthFailExceptionFor(x));

			return;
		}
		catch (IOException x)
		{
			_flowCompletion.handleAuthFailure(x);
			return;
		}
		finally
		{
			// Runs on every path through the try block, so the observed task completes whether the
			// refresh succeeds or fails.
			_taskCompletion.complete();
		}
	}
}
