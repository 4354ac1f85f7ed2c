package com.pelvaro.auth.client.apache;

import com.pelvaro.auth.client.AuthorizationFailureException;
import com.pelvaro.auth.client.RequestNotInitializedException;
import com.pelvaro.auth.client.TokenAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.RequestLine;

/**
 * A token agent that {@link AuthorizedHttpClient} can apply to Apache HttpClient requests.
 */
class AHCTokenAgent extends TokenAgent implements IAHCTokenAgent {

	@Override
	public void addAuthorizationHeader(HttpRequest request) throws RequestNotInitializedException {
		RequestLine line = request.getRequestLine();
		// Replaces the header a first attempt of the same request may carry.
		request.setHeader("Authorization", getAuthorizationHeaderValue(line.getMethod(), line.getUri()));
	}

	@Override
	public void inspectResponse(HttpResponse response) throws AuthorizationFailureException {
		List<String> challenges = new ArrayList<String>();
		for (Header header : response.getHeaders("WWW-Authenticate")) {
			challenges.add(header.getValue());
		}
		inspectResponse(response.getStatusLine().getStatusCode(), challenges);
	}
}
