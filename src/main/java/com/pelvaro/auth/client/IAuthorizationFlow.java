package com.pelvaro.auth.client;

/**
 * One attempt to obtain a token. It reports its outcome to the {@link IAuthFlowCompletion} it was
 * made with.
 */
interface IAuthorizationFlow {

	void activate();
}
