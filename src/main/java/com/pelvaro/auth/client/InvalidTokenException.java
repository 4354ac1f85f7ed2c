package com.pelvaro.auth.client;

/**
 * The service rejected the access token (error "invalid_token"). Request a new token agent and
 * retry the request.
 */
public class InvalidTokenException extends AuthorizationFailureException {

	private static final long serialVersionUID = 1L;

	static final String INVALID_TOKEN = "invalid_token";

	public InvalidTokenException() {
		super( INVALID_TOKEN );
	}

	/**
	 * @param description The error description the service gave.
	 */
	public InvalidTokenException( String description ) {
		super( INVALID_TOKEN, description );
	}
}
