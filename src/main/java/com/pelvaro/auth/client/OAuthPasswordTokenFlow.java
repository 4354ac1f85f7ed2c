package com.pelvaro.auth.client;

import com.google.api.client.auth.oauth2.PasswordTokenRequest;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import java.util.Arrays;
import java.util.concurrent.Executor;

/**
 * Password-grant flow: asks the credentials source for a username and password, then exchanges
 * them for a token on the off-thread executor. Only the first credentials callback is acted on.
 */
class OAuthPasswordTokenFlow implements IAuthorizationFlow, IHttpCredentialsConsumer, Runnable
{
	//
	// The completion actions to process as a result of authorization.
	//
	private IAuthFlowCompletion 			_completion;

	//
	// The token URI to use for the request.
	//
	private String 						  	_tokenUri;
	
	//
	// Executor on which the token acquisition takes place.
	//
	private Executor						_offThreadExecutor;	
	
	//
	// Executor for UI callbacks.
	//
	private Executor						_callbackExecutor;			

	//
	// HttpTransport.
	//
	private HttpTransport                   _httpTransport;

	//
	// JSON Factory.
	//
	private JsonFactory                   	_jsonFactory;

	//
	// Client authentication.
	//
	private HttpExecuteInterceptor        	_clientAuthentication;
	
	//
	// Normalized set of scopes to be given with the 
	// token request. A null value indicates no scopes to be asserted.
	//
	private String[]						_scopes;

	//
	// Credentials source.
	//
	private IHttpCredentialsSource         	_credentialsSource;
	
	//
	// Have we satisfied completion?
	//
	private boolean 					   	_complete = false;

	//
	// The captured credentials.
	//
	private String 						   	_username;
	private String 						   	_password;

	OAuthPasswordTokenFlow(
		IAuthFlowCompletion   				completion,
		String  			  				tokenUri, 
		String[]				  			scopes,
		IHttpCredentialsSource 				credentialsSource,
		Executor                            offThreadExecutor,
		Executor                            callbackExecutor,
		HttpTransport                       httpTransport,
		JsonFactory                         jsonFactory,
		HttpExecuteInterceptor              clientAuthentication)
	{		
		_completion 			= completion;
		_tokenUri			 	= tokenUri;
		_offThreadExecutor	 	= offThreadExecutor;
		_callbackExecutor       = callbackExecutor;
		_httpTransport          = httpTransport;
		_jsonFactory            = jsonFactory;
		_clientAuthentication   = clientAuthentication;
		
		// Calls to the credentials source go through a proxy that runs them on the callback
		// executor, with proxy errors handled by a handler built from the completion.
		_credentialsSource = CallbackExecutor.proxy(
			IHttpCredentialsSource.class,
			credentialsSource,
			_callbackExecutor,
			new AuthFlowCompletionProxyErrorHandler(completion));

		//
		// Normalize the optional set of scopes.
		//
		if ((scopes != null) && (scopes.length > 0))
		{
			// Null or empty scopes leave _scopes null, so no scopes are requested from the source
			// or asserted in the token request.
			_scopes = Scope.makeCanonical(scopes);
		}		
	}
	
	@Override
	public void activate()
	{
		//
		// Acquire credentials.
		//
		_credentialsSource.requestCredentials(_scopes, this);
	}

	@Override
	public void handleNoCredentials()
	{
		credentialsAcquisitionFailure(null);
	}

	@Override
	public void credentialsAcquisitionFailure(Exception reason)
	{
		// The check and set are synchronized so that only the first of handleCredentials,
		// handleNoCredentials or credentialsAcquisitionFailure proceeds. Any later call returns
		// silently.
		synchronized(this)
		{
			if (_complete)
			{
				return;
			}
			
			_complete = true;
		}
		
		// A null reason means the prompt was canceled. A generic exception is supplied so the
		// completion never receives null.
		Exception e = ((reason == null)  
			? new Exception("Credentials prompt canceled.")
					: reason);
		
		_completion.handleAuthFailure(e);
	}

	@Override
	public void handleCredentials(String username, String password)
	{
		synchronized(this)
		{
			if (_complete)
			{
				return;
			}
			
			_complete = true;
		}
		
		//
		// Now we do the token acquisition work.  We'll capture creds then
		// schedule the processing.
		//
		_username = username;
		// The credentials are stored before scheduling so that run() on the executor thread can
		// read them.
		_password = password;
		
		try
		{
			_offThreadExecutor.execute(this);
		}
		catch (Exception x)
		{
			// If the executor rejects the task, the failure is reported here, because run() will
			// never execute.
			_completion.handleAuthFailure(x);
		}
	}
	
	@Override
	public void run()
	{
	    try
		{
	    	// Runs on the off-thread executor because execute() performs blocking network I/O.
	    	PasswordTokenRequest request = new PasswordTokenRequest(
	    		_httpTransport, _jsonFactory, new GenericUrl(_tokenUri), _username, _password);
	    	
	    	request.setClientAuthentication(_clientAuthentication);

		    //
		    // Only assert scopes when a non-empty set was given.
		    //
		    if ((_scopes != null) && (_scopes.length > 0))
		    {
		    	request.setScopes(Arrays.asList(_scopes));
		    }
		 		    	
	    	TokenResponse response = request.execute();
	    	
	    	_completion.handleAuthSuccess(response);
		}		    
		catch (TokenResponseException trx)
		{	    		    	
	    	// Token endpoint errors are converted into authorization failures. Any other exception
	    	// is passed through unchanged.
	    	_completion.handleAuthFailure(
	    		ExceptionUtils.createAuthFailExceptionFor(trx));		   
		}		    
		catch (Exception x)
		{
			_completion.handleAuthFailure(x);
		}
	}
}
