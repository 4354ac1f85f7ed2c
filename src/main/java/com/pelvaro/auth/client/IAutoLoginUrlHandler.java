package com.pelvaro.auth.client;

/**
 * Receives the outcome of {@link IAuthUtility#requestAutoLoginUrl}.
 */
public interface IAutoLoginUrlHandler {

	void onSuccess( String targetUrl, String autoLoginUrl );

	void onFailure( String targetUrl, Throwable reason );
}
