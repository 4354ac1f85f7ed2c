package com.pelvaro.auth.client;

/**
 * Leads the user through the authorization grant page, for example in a web view, and reports
 * each navigation to the consumer until it recognizes the redirect.
 */
public interface IOAuthCodeGrantSource {

	/**
	 * @param fullGrantUri The grant URI with the request parameters.
	 * @param consumer Inspects the navigations, or receives the failure.
	 */
	void requestAuthorizationCode( String fullGrantUri, IOAuthCodeGrantConsumer consumer );
}
