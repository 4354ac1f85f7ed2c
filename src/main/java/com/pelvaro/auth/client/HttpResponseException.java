package com.pelvaro.auth.client;

import com.google.api.client.http.HttpResponse;

/**
 * A request of the library got a response other than success.
 */
public class HttpResponseException extends Exception {

	private static final long serialVersionUID = 1L;

	public HttpResponseException( HttpResponse response ) {
		super( response.getStatusCode() + " " + response.getStatusMessage() );
	}

	public HttpResponseException( com.google.api.client.http.HttpResponseException cause ) {
		super( cause.getMessage(), cause );
	}
}
