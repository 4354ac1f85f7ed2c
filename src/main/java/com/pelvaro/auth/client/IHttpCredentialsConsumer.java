package com.pelvaro.auth.client;

/**
 * The answers an {@link IHttpCredentialsSource} gives. Only the first answer counts.
 */
public interface IHttpCredentialsConsumer {

	void handleCredentials( String username, String password );

	/** The user declined to give credentials. */
	void handleNoCredentials();

	void credentialsAcquisitionFailure( Exception reason );
}
