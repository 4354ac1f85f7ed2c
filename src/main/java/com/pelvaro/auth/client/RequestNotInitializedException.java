package com.pelvaro.auth.client;

/**
 * A token agent was asked for an Authorization header before it held a token.
 */
public class RequestNotInitializedException extends Exception {

	private static final long serialVersionUID = 1L;
}
