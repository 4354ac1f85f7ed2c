/*
 * prepare builds the URI, headers, body and method from an endpoint and params, and the getters
 * expose the result.
 */
package unnamed;

import java.net.URI;
import java.util.Map;

public interface RestRequest {
	public void prepare(String endPoint, Map<String, String> params);

    public URI getUri();

    public Map<String, String> getHeaders();

    public String getBody();

	public HttpRequest.HttpMethod getMethod();
}
