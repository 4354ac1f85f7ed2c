package com.pelvaro.auth.client;

/**
 * This type of authorizer obtains its initial token by using the user's
 * credentials.
 * 
 * @see IHttpAuthorizer
 */
public interface IOAuthPasswordAuthorizerBuilder extends IOAuthAuthorizerBuilder<IOAuthPasswordAuthorizerBuilder>
{
	/**
	 * Build the token authorizer.
	 * 
	 * @return a new token authorizer instance
	 */
	IHttpAuthorizer build();
	
	/**
	 * Set the source of the credentials.
	 * 
	 * @param credentialsSource A source of user credentials.
	 */
	IOAuthPasswordAuthorizerBuilder setCredentialsSource( IHttpCredentialsSource credentialsSource );
}
