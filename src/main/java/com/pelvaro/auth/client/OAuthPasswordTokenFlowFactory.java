/*
 * Keeps one fixed set of password-grant settings and builds a new OAuthPasswordTokenFlow from them
 * for each completion passed to createInitialFlow. Every flow it creates shares the same token
 * URI, credentials source, executors, HTTP transport, JSON factory and client authentication, and
 * differs only in the completion that receives its result.
 */
package com.pelvaro.auth.client;

import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import java.util.concurrent.Executor;

/**
 * {@link IOAuthInitialFlowFactory} that creates password grant
 * flows ({@link OAuthPasswordTokenFlow}) for initial authorization.
 */
class OAuthPasswordTokenFlowFactory implements IOAuthInitialFlowFactory
{
	private String                      _tokenUri;
	private String[]                    _scopes;
	private IHttpCredentialsSource      _credentialsSource;
	private Executor                    _offThreadExecutor;
	private Executor                    _callbackExecutor;	
	private HttpTransport               _httpTransport;
	private JsonFactory                 _jsonFactory;
	private HttpExecuteInterceptor      _clientAuthentication;
	
	OAuthPasswordTokenFlowFactory(
		String                          tokenUri,
		String[]                        scopes,		
		IHttpCredentialsSource          credentialsSource,
		Executor                        offThreadExecutor,
		Executor                        callbackExecutor,		
		HttpTransport                   httpTransport,
		JsonFactory                     jsonFactory,					
		HttpExecuteInterceptor          clientAuthentication)
	{
		_tokenUri             		= tokenUri;
		// Scopes are stored exactly as given; each flow built from them canonicalizes a non-empty
		// set in its own constructor and treats null or an empty array as no scopes to assert.
		_scopes               		= scopes;
		_credentialsSource    		= credentialsSource;
		_offThreadExecutor    		= offThreadExecutor;
		_callbackExecutor     		= callbackExecutor;		
		_httpTransport        		= httpTransport;
		_jsonFactory          		= jsonFactory;
		_clientAuthentication 		= clientAuthentication;
	}
	
	@Override
	public IAuthorizationFlow createInitialFlow(IAuthFlowCompletion completion)
	{
		// Each call yields a fresh flow whose constructor wraps the shared credentials source in a
		// proxy bound to the callback executor and to this completion, so credential-prompt errors
		// reach the right caller.
		return new OAuthPasswordTokenFlow(
			completion,
			_tokenUri, 
			_scopes,
			_credentialsSource,
			_offThreadExecutor,
			_callbackExecutor,			
			_httpTransport,
			_jsonFactory,
			_clientAuthentication);
	}
}
