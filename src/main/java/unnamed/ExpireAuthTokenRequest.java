/*
 * Prepares a DELETE on "/user/rest/user/authToken", the path the authentication request posts to.
 * The body stays empty and the params are ignored.
 */
package unnamed;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

public class ExpireAuthTokenRequest extends BaseRestRequest {

	public ExpireAuthTokenRequest() {
		method = HttpRequest.HttpMethod.DELETE;
	}
	
	@Override
	public void prepare(String endPoint, Map<String, String> params) {
		try {
			uri = new URI(endPoint + "/user/rest/user/authToken");
		} catch (URISyntaxException e) {
			Log2.error("Unable to create URI for resource ExpireAuthTokenResource", e);
		}
	}
}
