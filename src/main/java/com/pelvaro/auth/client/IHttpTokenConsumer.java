package com.pelvaro.auth.client;

/**
 * Receives the outcome of {@link IHttpAuthorizer#requestTokenAgent(IHttpTokenConsumer)}.
 */
public interface IHttpTokenConsumer {

	void acceptTokenAgent( IHttpTokenAgent tokenAgent );

	/**
	 * @param reason An {@link AuthorizationFailureException} when the service refused; the
	 *            authorizer is then of no further use.
	 */
	void authorizationFailed( Exception reason );
}
