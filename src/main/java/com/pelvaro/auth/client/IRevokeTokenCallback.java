package com.pelvaro.auth.client;

/**
 * Receives the outcome of {@link IHttpAuthorizer#revoke(IRevokeTokenCallback)}.
 */
public interface IRevokeTokenCallback {

	void onSuccess();

	void onFailure( Exception reason );
}
