package com.pelvaro.auth.client.persist;

/**
 * Persisted state that does not belong to the authorizer being built: another flow, other
 * endpoints or an unknown format version.
 */
public class SerializedParamMismatchException extends Exception {

	private static final long serialVersionUID = 1L;

	public SerializedParamMismatchException() {
		super("Persisted state does not match the authorizer's parameters.");
	}

	public SerializedParamMismatchException(String message) {
		super(message);
	}
}
