/*
 * Holds the shared request state. Subclasses fill uri, headers, body and method in prepare, and
 * RestClient reads them back through the getters. Until prepare runs, uri is null, body is empty
 * and method is GET.
 */
package unnamed;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseRestRequest implements RestRequest {

	protected URI uri;
	protected Map<String, String> headers = new HashMap<String, String>();
	protected String body = "";

	protected HttpRequest.HttpMethod method = HttpRequest.HttpMethod.GET;

	@Override
	public URI getUri() {
		return uri;
	}

	@Override
	public Map<String, String> getHeaders() {
		return headers;
	}

	@Override
	public String getBody() {
		return body;
	}

	@Override
	public HttpRequest.HttpMethod getMethod() {
		return method;
	}
}
