package com.pelvaro.auth.client.apache;

import com.pelvaro.auth.client.AuthorizationFailureException;
import com.pelvaro.auth.client.RequestNotInitializedException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * A token agent that works on Apache HttpClient requests and responses.
 */
interface IAHCTokenAgent {

	/** Set the Authorization header of the request. */
	void addAuthorizationHeader(HttpRequest request) throws RequestNotInitializedException;

	/**
	 * Examine the response; throws as {@link com.pelvaro.auth.client.IHttpTokenAgent#inspectResponse}.
	 */
	void inspectResponse(HttpResponse response) throws AuthorizationFailureException;
}
