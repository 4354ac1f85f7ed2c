package com.pelvaro.auth.client;

/**
 * A 401 response challenged with no scheme that the token agent supports.
 */
public class AuthSchemeNotSupportedException extends AuthorizationFailureException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param scheme The scheme of the token agent.
	 */
	public AuthSchemeNotSupportedException( String scheme ) {
		super( "scheme_not_supported", "The response has no challenge of scheme " + scheme + "." );
	}
}
