package com.pelvaro.auth.client;

/**
 * Told by a {@link TokenAgent} when the service has rejected its token.
 */
interface ITokenAgentListener {

	void accessTokenFailed( IHttpTokenAgent tokenAgent );
}
