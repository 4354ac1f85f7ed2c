package com.pelvaro.auth.client;

import java.util.Collection;

/**
 * Furnishes the Authorization header of HTTP requests, and learns from the responses whether the
 * token it holds is still good.
 */
public interface IHttpTokenAgent {

	/**
	 * Get the value of the Authorization header for a request.
	 *
	 * @param method The HTTP method, such as "GET".
	 * @param uri The request URI.
	 */
	String getAuthorizationHeaderValue( String method, String uri ) throws RequestNotInitializedException;

	/**
	 * Examine a response. A 401 carrying a challenge of this agent's scheme throws: an
	 * {@link InvalidTokenException} when the token is no longer good (request a new agent and
	 * retry), an {@link AuthorizationFailureException} otherwise.
	 *
	 * @param statusCode The HTTP status code.
	 * @param authenticateHeaderValues The WWW-Authenticate header values, or null.
	 */
	void inspectResponse( int statusCode, Collection<String> authenticateHeaderValues ) throws AuthorizationFailureException;

	/**
	 * Get the scopes authorized for the token, or null.
	 */
	String[] getAuthorizedScopes();
}
