package com.seltaren.universal.networking.rest;

import com.seltaren.universal.networking.transport.HttpRequest;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for resources; subclasses build the resource uri in constructFrom.
 */

public abstract class RestResource implements IRestResource {

	/** The _headers map. */
	protected Map<String, String> _headers = new HashMap<String, String>();

	/** The _resource body. */
	protected String _resourceBody = "";

	/** The _resource uri. */
	protected URI _resourceURI;

	/** The _http method. */
	protected HttpRequest.HttpMethod _httpMethod = HttpRequest.HttpMethod.GET;

	/** The delegationToken */
	protected String _delegationToken = "";

	/**
	 * Implementations must set _resourceURI. RestRequest calls toString on it, so leaving it null
	 * fails the request.
	 */
	@Override
	public abstract void constructFrom(String baseServerURL,
			Map<String, String> parameters);

	/**
	 * Gets the delegation token
	 * 
	 * @return the _delegationToken
	 */
	@Override
	public String getDelegationToken() {
		// Defaults to empty, which means RestRequest obtains a token agent instead of using a
		// delegation header.
		return _delegationToken;
	}

	/**
	 * Gets the resource headers.
	 * 
	 * @return the resource headers
	 */
	@Override
	public Map<String, String> getResourceHeaders() {
		// Returns the live map, so caller changes affect the headers that are sent.
		return _headers;
	}

	/**
	 * Gets the resource http method.
	 * 
	 * @return the resource http method
	 */
	@Override
	public HttpRequest.HttpMethod getResourceHttpMethod() {
		return _httpMethod;
	}

	/**
	 * Gets the resource request body.
	 * 
	 * @return the resource request body
	 */
	@Override
	public String getResourceRequestBody() {
		return _resourceBody;
	}

	/**
	 * Gets the resource uri.
	 * 
	 * @return the resource uri
	 */
	@Override
	public URI getResourceUri() {
		return _resourceURI;
	}
}
