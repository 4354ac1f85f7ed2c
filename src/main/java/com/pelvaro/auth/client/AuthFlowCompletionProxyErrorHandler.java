package com.pelvaro.auth.client;

import java.lang.reflect.Method;

/**
 * Ends a flow with a failure when a proxied call to its credentials or grant source fails.
 */
class AuthFlowCompletionProxyErrorHandler implements CallbackExecutor.IErrorHandler {

	private final IAuthFlowCompletion _completion;

	AuthFlowCompletionProxyErrorHandler( IAuthFlowCompletion completion ) {
		_completion = completion;
	}

	@Override
	public void onError( Exception x, Object target, Method method, Object[] args ) {
		_completion.handleAuthFailure( x );
	}
}
