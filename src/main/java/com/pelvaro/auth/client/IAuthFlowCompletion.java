package com.pelvaro.auth.client;

import com.google.api.client.auth.oauth2.TokenResponse;

/**
 * Receives the outcome of an {@link IAuthorizationFlow}.
 */
interface IAuthFlowCompletion {

	void handleAuthSuccess( TokenResponse response );

	void handleAuthFailure( Exception reason );
}
