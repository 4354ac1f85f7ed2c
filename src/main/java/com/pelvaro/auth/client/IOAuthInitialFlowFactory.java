package com.pelvaro.auth.client;

/**
 * Makes the flow that obtains an authorizer's first token.
 */
interface IOAuthInitialFlowFactory {

	IAuthorizationFlow createInitialFlow( IAuthFlowCompletion completion );
}
