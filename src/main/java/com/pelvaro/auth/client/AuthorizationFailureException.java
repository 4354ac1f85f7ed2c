package com.pelvaro.auth.client;

/**
 * An application-level authorization failed.
 */
public class AuthorizationFailureException extends Exception {
	
	/**
	 * @param error An error code.
	 */
	public AuthorizationFailureException( String error ) {
		// With no message given, getMessage() returns null. Only the error code is available.
		_error = error;
	}
	
	/**
	 * @param error An error code.
	 * @param message (optional) Human-readable text providing additional information.
	 */
	public AuthorizationFailureException( String error, String message ) {
		super( message );
		_error = error;
	}
	
	/**
	 * The error code is set to "(unknown)".
	 * 
	 * @param cause The cause of authorization failure
	 */
	public AuthorizationFailureException( Throwable cause ) {
		super( cause );
		// "(unknown)" marks a failure that arrived as a cause and had no error code of its own.
		_error = "(unknown)";
	}
	
	/**
	 * @param error
	 *            An error code.
	 * @param message
	 *            (optional) Human-readable text providing additional information.
	 * @param cause
	 *            The exception that caused authorization failure
	 */
	public AuthorizationFailureException( String error, String message, Throwable cause ) {
		super( message, cause );
		_error = error;
	}
	
	/** Get the error code. */
	public String getError() {
		return _error;
	}

	/** Set the error code. */
	protected void setError( String error ) {
		// This is protected so subclasses can replace the error code after construction.
		_error = error;
	}

	private static final long serialVersionUID = 1L;

	private String _error;
}
