package com.pelvaro.auth.client;

import com.google.api.client.auth.oauth2.Credential;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collection;

/**
 * Provides services for attaching an access token to OAuth requests.
 */
public class TokenAgent implements IHttpTokenAgent 
{
	// Credential containing the access token governed by this agent.
	private Credential           _credential;
	
	// Weak reference to the agent listener.
	private WeakReference<ITokenAgentListener> 
							     _listenerRef;
	
	// Set of scopes authorized for the access token governed by this agent.
	private String[]             _scopes;
	
	// Token type to which TokenAgent instances adhere.
	private ITokenType			 _tokenType;
		
	/**
	 * Construct a new instance. 
	 */	
	protected TokenAgent()
	{
		super();
	}	
	
	/*--------------------------------------------
	 * Token type
	 * -------------------------------------------*/
	
	protected TokenAgent setTokenType(ITokenType tokenType) 
	{
		_tokenType = tokenType;
		return this;
	}
	
	/*--------------------------------------------
	 * Access token 
	 * -------------------------------------------*/
	
	/**
	 * Set the credential. This credential is presumed 
	 * to be the principal custodian of the token.
	 * 
	 * @param credential the credential.
	 */	
	protected TokenAgent setCredential(Credential credential)
	{		
		_credential   = credential;
		return this;
	}
	
	/*--------------------------------------------
	 * Listener for significant token events
	 * -------------------------------------------*/
	
	protected TokenAgent setListener(ITokenAgentListener listener)
	{
		// The listener is held weakly, so this agent does not keep it alive. Notifications stop
		// once it has been collected.
		_listenerRef = new WeakReference<ITokenAgentListener>(listener);		
		return this;
	}
	
	/*--------------------------------------------
	 * Token assert scope accessor
	 * -------------------------------------------*/

	/**
	 * Record any token assert scopes associated with this token agent.
	 *
	 * @param scopes the assert scopes.
	 */
	protected TokenAgent setScopes(String[] scopes)
	{
		// Empty arrays are stored as null, so "no scopes" has a single representation.
		if ((scopes == null) || (scopes.length == 0)) 
		{
			_scopes = null;
		}		
		else
		{
			_scopes = scopes;
		}

		return this;
	}
	
	@Override
	public String[] getAuthorizedScopes()
	{
		// Returns a copy so that callers cannot alter the stored scopes. Null is returned as null.
		return ((_scopes == null) 
			? _scopes
				: Arrays.copyOf(_scopes, _scopes.length));
	}	
	
	// ------------------------------------------
	//  Javadoc inherited.
	// -------------------------------------------

	@Override
	public String getAuthorizationHeaderValue(
		String                   method,
		String                   urlString)
		throws RequestNotInitializedException
	{
		// The token type and credential must both be set before this is called.
		return tokenType().getAuthorizationHeaderValue(method, urlString, _credential);
	}
	
	// ------------------------------------------
	//  Javadoc inherited.
	// -------------------------------------------
	
	@Override
	public void inspectResponse(
		int                             statusCode,
		Collection<String>              authenticateHeaderValues)
		throws AuthorizationFailureException
	{
		// Only a 401 with at least one authenticate header value is examined. Any other response
		// returns without error.
		if ((statusCode != 401) || (authenticateHeaderValues == null) || (authenticateHeaderValues.size() == 0))
		{			
			return;
		}	
		
		// The first header whose scheme matches always ends in a throw. If no header matches, the
		// scheme is reported as unsupported. For a 401 with headers, this method never returns
		// normally.
		for (String headerValue : authenticateHeaderValues)
		{
			//
			// PARSE
			//
			AuthHeaderValueParser parsedHeader = new AuthHeaderValueParser(headerValue);

			if (isSupportedAuthSchemeHeader(parsedHeader))
			{
				processResponseAuthParamsAndThrow(parsedHeader);
			}
		}
		
		throw new AuthSchemeNotSupportedException(scheme());
	}

	//
	// Does the parsed header indicate an authentication scheme suitable for
	// this implementation?
	//
	private boolean isSupportedAuthSchemeHeader(AuthHeaderValueParser parsedHeader)
	{
		//
		// Is the scheme name appropriate?  It must match this agent's token type scheme.
		//
		String scheme = parsedHeader.getScheme();	   

		// The scheme name is compared case-insensitively. A header with no scheme never matches.
		return ((scheme != null) && (scheme.compareToIgnoreCase(scheme()) == 0));
	}
	
	private void processResponseAuthParamsAndThrow(AuthHeaderValueParser parsedHeader) throws AuthorizationFailureException
	{
		String error = parsedHeader.getError();
		  
		if (error == null)
		{
			throw new AuthorizationFailureException("Unknown authorization error");
		}	  
		
		String errorDescription = parsedHeader.getErrorDescription();
		  
		// The listener is notified only for invalid_token, and before the exception is thrown. The
		// error name is compared case-insensitively.
		if (error.compareToIgnoreCase("invalid_token") == 0)
		{
			notifyTokenFailure();		 
			throw ((errorDescription != null) 
				? new InvalidTokenException(errorDescription)
					: new InvalidTokenException());		
		}

		throw  ((errorDescription != null) 
				? new AuthorizationFailureException(error, errorDescription)
					: new AuthorizationFailureException(error));				    
	}
	
	/*--------------------------------------------
	 * Utilities
	 * -------------------------------------------*/
	
	String scheme()
	{
		return _tokenType.scheme();
	}

	private void notifyTokenFailure()
	{
		ITokenAgentListener listener = _listenerRef.get();
	  
		if (listener != null)
		{
			listener.accessTokenFailed(this);
		}
	}	
	
	protected Credential credential()
	{
		return _credential;
	}
	
	protected ITokenType tokenType() 
	{
		return _tokenType;
	}
}
