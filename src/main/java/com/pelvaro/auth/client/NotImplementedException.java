package com.pelvaro.auth.client;

/**
 * A method that has no implementation was called.
 */
public class NotImplementedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NotImplementedException() {
		super( "Not implemented." );
	}
}
