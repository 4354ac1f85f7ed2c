package com.pelvaro.auth.client;

/**
 * Failures reach the consumer through authorizationFailed, not through exceptions. AuthUtility may
 * call requestTokenAgent a second time for the same consumer when it retries.
 */
public interface IHttpAuthorizer {
	
	/** 
	 * Acquire an agent that can furnish an authorization header for HTTP requests,
	 * and deliver it to the consumer.
	 * 
	 * <p>On failure, {@link IHttpTokenConsumer#authorizationFailed(Exception)} is called instead.
	 * 
	 * @param consumer Receives the token agent or the failure.
	 */
	void requestTokenAgent( IHttpTokenConsumer consumer );

	/** Revoke the refresh token and forget access tokens.
	 * 
	 * @param callback
	 */
	void revoke( IRevokeTokenCallback callback );
	
	/** Get the current authorized scopes.
	 * 
	 * @return The current scopes. Callers should clone the result if they wish to alter it.
	 */
	String[] getAuthorizedScopes();
	
	/**
	 * Get the <b>IHttpAuthorizer</b>'s persistent state as a <i>byte[]</i> containing
	 * serialized state that may later be passed to a builder's setPersistentState()
	 * method to restore an <b>IHttpAuthorizer</b>.
	 * 
	 * @return byte[] representing this IHttpAuthorizer instance
	 */
	byte[] getPersistentState();
}
