package com.pelvaro.auth.client;

/**
 * Supplies the user's name and password to the password flow, for example by prompting the user.
 */
public interface IHttpCredentialsSource {

	/**
	 * @param scopes The scopes the token is requested for, or null.
	 * @param consumer Receives the credentials, their absence or the failure.
	 */
	void requestCredentials( String[] scopes, IHttpCredentialsConsumer consumer );
}
