package com.pelvaro.auth.client;

/**
 * Authorized helper requests of the sign-in service.
 *
 * @see AuthUtility
 */
public interface IAuthUtility {

	void requestAutoLoginUrl( IHttpAuthorizer authorizer, String autoLoginUrlUri, String targetUrl, IAutoLoginUrlHandler clientCallback );
}
